/*
 * Shows the map settings panel as a dialog, reads saved SharedPreferences into radio groups and
 * seek bars, and writes each change back. Every view is looked up in the host MapActivity's
 * hierarchy, not in the fragment's own view, so that activity must hold these widgets.
 * onCreateView stores the activity and expands its bottom sheet, and onStart, which runs later in
 * the fragment lifecycle, restores each control and then attaches its listener. Each handler saves
 * one preference and calls applyPreferences on the activity, and some also redraw the map buffer
 * or save the current profile.
 */
package app.map.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import app.gpx.ProfileManager
import app.map.data.R
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlin.math.roundToInt

class SettingsFragment: DialogFragment() {

    /**
     * Assigned in onCreateView; any earlier access throws UninitializedPropertyAccessException.
     */
    lateinit var mainActivity : MapActivity

    /**
     * Runs on every start, so each stored value is read again and each listener is set again; each
     * control's checked state is set before this call attaches its listener.
     */
    override fun onStart() {

        val sharedPreferences = mainActivity.sharedPreferences

        // Mode is kept as the string "0", "1" or "2", with "1" as the default; any other stored
        // value leaves all three radios as they are.
        when(sharedPreferences.getString(requireContext().getString(R.string.modeKey), "1")){
            "0" -> mainActivity.findViewById<RadioButton>(R.id.modeRadio0).isChecked = true
            "1" -> mainActivity.findViewById<RadioButton>(R.id.modeRadio1).isChecked = true
            "2" -> mainActivity.findViewById<RadioButton>(R.id.modeRadio2).isChecked = true
        }


        mainActivity.findViewById<RadioGroup>(R.id.modeGroup).setOnCheckedChangeListener { group, checkedId ->

            saveModeChoice(sharedPreferences, this, group, checkedId)

        }


        // Only a stored "1" selects optionRadio1; a missing key or any other value selects
        // optionRadio0.
        if(sharedPreferences.getString(requireContext().getString(R.string.optionKey), "0") == "1") mainActivity.findViewById<RadioButton>(R.id.optionRadio1).isChecked = true
        else mainActivity.findViewById<RadioButton>(R.id.optionRadio0).isChecked = true


        mainActivity.findViewById<RadioGroup>(R.id.optionGroup).setOnCheckedChangeListener { group, checkedId ->

            saveOptionToggle( sharedPreferences, this, group, checkedId)

        }


        // This test is the reverse of the option test: only "0" selects radio0, and any other
        // value selects radio1.
        if(sharedPreferences.getString(requireContext().getString(R.string.invertedKey), "0") == "0") mainActivity.findViewById<RadioButton>(R.id.invertedRadio0).isChecked = true
        else mainActivity.findViewById<RadioButton>(R.id.invertedRadio1).isChecked = true


        mainActivity.findViewById<RadioGroup>(R.id.invertedGroup).setOnCheckedChangeListener { group, checkedId ->

            saveInvertedToggle(sharedPreferences, this, group, checkedId)

        }



        if(sharedPreferences.getString(requireContext().getString(R.string.redrawKey), "0") == "0") mainActivity.findViewById<RadioButton>(R.id.redrawRadio0).isChecked = true
        else mainActivity.findViewById<RadioButton>(R.id.redrawRadio1).isChecked = true


        mainActivity.findViewById<RadioGroup>(R.id.redrawGroup).setOnCheckedChangeListener { group, checkedId ->

            saveRedrawToggle(sharedPreferences, this, group, checkedId)

        }

        // Brightness SeekBar: stored progress is offset by 738 and mapped cubically to a percentage
        val brightnessStoredValue = sharedPreferences.getInt(requireContext().getString(R.string.brightnessKey), 262)
        Log.d("pos", brightnessStoredValue.toString())
        mainActivity.findViewById<SeekBar>(R.id.brightnessSeekBar).progress = brightnessStoredValue
        // The stored progress is shifted by 738 and cubed on a 1000 scale, so the default 262
        // gives 1000, then 1.0³, which is 100%; progress 0 gives 0.738³ ≈ 0.402, which is 40%;
        // progress 562 gives 1.3³ = 2.197, which is 220%.
        val brightnessRealValue = brightnessStoredValue + 738f
        val brightnessPercentage = (((brightnessRealValue / 1000f) * (brightnessRealValue / 1000f) * (brightnessRealValue / 1000f)) * 100).roundToInt()

        mainActivity.findViewById<TextView>(R.id.brightnessValue).text = "$brightnessPercentage%"

        // A result of exactly 200, which progress 521 and 522 both round to, matches neither
        // branch and leaves the icon unchanged.
        if(brightnessPercentage > 200) mainActivity.findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.brightness_high)
        else if(brightnessPercentage < 200) mainActivity.findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.brightness_low)

        mainActivity.findViewById<SeekBar>(R.id.brightnessSeekBar).setOnSeekBarChangeListener(BrightnessListener(sharedPreferences, this))


        // Percent SeekBar
        val percentStoredValue = sharedPreferences.getInt(requireContext().getString(R.string.percentKey), 0)


        mainActivity.findViewById<SeekBar>(R.id.percentSeekBar).progress = percentStoredValue

        mainActivity.findViewById<TextView>(R.id.percentValue).text = "$percentStoredValue%"

        // Buckets of 25; a value of 100 or more matches no branch, so the icon keeps its current
        // image.
        when {
            (percentStoredValue < 25) -> mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_lowest)
            (percentStoredValue < 50) -> mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_low)
            (percentStoredValue < 75) -> mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_high)
            (percentStoredValue < 100) -> mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_highest)
        }

        // The listener holds the preferences and this fragment, so it can find the same activity
        // views later.
        mainActivity.findViewById<SeekBar>(R.id.percentSeekBar).setOnSeekBarChangeListener(PercentListener(sharedPreferences, this))


        val applyButton = mainActivity.findViewById<Button>(R.id.applyButton)
        val applyLayout = mainActivity.findViewById<ConstraintLayout>(R.id.applyLayout)

        // The apply row stays visible only when getAppMode returns "SPM"; nothing here sets it
        // visible again.
        if(mainActivity.getAppMode() != "SPM") applyLayout.visibility = View.GONE

        applyButton.setOnClickListener{ onApplyClicked(this, it)}

        val cancelButton = mainActivity.findViewById<Button>(R.id.cancelButton)
        val cancelLayout = mainActivity.findViewById<ConstraintLayout>(R.id.cancelLayout)

        // The cancel row is kept only for the "oldSPM" mode.
        if(mainActivity.getAppMode() != "oldSPM") cancelLayout.visibility = View.GONE

        cancelButton.setOnClickListener{ onCancelClicked(this, it)}

        super.onStart()
    }

    /**
     * Builds a themed AlertDialog that has only a message and no buttons; closing happens through
     * the apply and cancel rows or the bottom sheet.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = AlertDialog.Builder(requireContext(), R.style.ThemeDialog)
            .setMessage(getString(R.string.dialog_message))

        return builder.create()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // With a null parent, the root layout params in the XML are not applied.
        val view = inflater.inflate(R.layout.settings, null, false)

        // Throws ClassCastException if the host activity is not a MapActivity.
        mainActivity = activity as MapActivity
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED

        return view
    }

    /**
     * Three separate checks; an id that matches none of them writes nothing, yet applyPreferences
     * still runs.
     */
    private fun saveModeChoice(sharedPreferences: SharedPreferences, settings: SettingsFragment, group: RadioGroup, checkedId: Int){
        if(checkedId == R.id.modeRadio0) sharedPreferences.edit().putString( settings.getString(R.string.modeKey), "0").apply()
        if(checkedId == R.id.modeRadio1) sharedPreferences.edit().putString( settings.getString(R.string.modeKey), "1").apply()
        if(checkedId == R.id.modeRadio2) sharedPreferences.edit().putString( settings.getString(R.string.modeKey), "2").apply()
        settings.mainActivity.applyPreferences()
    }

    private fun saveOptionToggle(sharedPreferences: SharedPreferences, settings: SettingsFragment, group: RadioGroup, checkedId: Int){
        // Any checked id other than optionRadio1 is stored as "0".
        sharedPreferences.edit().putString( settings.getString(R.string.optionKey), if(checkedId == R.id.optionRadio1) "1" else "0").apply()
        settings.mainActivity.applyPreferences()
    }

    /**
     * Preferences are applied first, and then the map buffer is redrawn with the "config" tag.
     */
    private fun saveInvertedToggle(sharedPreferences: SharedPreferences, settings: SettingsFragment, group: RadioGroup, checkedId: Int){
        sharedPreferences.edit().putString( settings.getString(R.string.invertedKey), if(checkedId == R.id.invertedRadio0) "0" else "1").apply()
        settings.mainActivity.applyPreferences()
        settings.mainActivity.mapView.redrawMapBuffer(null, null, false, "config")
    }

    /**
     * The map is redrawn with the "config" tag before applyPreferences runs, which is the reverse
     * of the inverted handler's order.
     */
    private fun saveRedrawToggle(sharedPreferences: SharedPreferences, settings: SettingsFragment, group: RadioGroup, checkedId: Int){
        sharedPreferences.edit().putString( settings.getString(R.string.redrawKey), if(checkedId == R.id.redrawRadio0) "0" else "1").apply()
        settings.mainActivity.mapView.redrawMapBuffer(null, null, false, "config")
        settings.mainActivity.applyPreferences()
    }

    /**
     * Saves the raw progress, without the 738 offset, so onStart can restore it straight into the
     * SeekBar. Progress changes made in code have fromUser false and are ignored, so the value set
     * in onStart does not write back.
     */
    class BrightnessListener(private val sharedPreferences: SharedPreferences, private val settings: SettingsFragment): SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            if(fromUser) {

                sharedPreferences.edit().putInt(settings.getString(R.string.brightnessKey), progress).apply()
                settings.mainActivity.applyPreferences()
                val brightnessRealValue = progress + 738f
                // Uses the same cubic mapping as onStart, so the label matches what the panel
                // shows when it reopens.
                val brightnessPercentage = (((brightnessRealValue / 1000f) * (brightnessRealValue / 1000f) * (brightnessRealValue / 1000f)) * 100).roundToInt()
                settings.mainActivity.findViewById<TextView>(R.id.brightnessValue).text = "$brightnessPercentage%"

                if(brightnessPercentage > 200) settings.mainActivity.findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.brightness_high)
                else if(brightnessPercentage < 200) settings.mainActivity.findViewById<ImageView>(R.id.brightnessIcon).setImageResource(R.drawable.brightness_low)

                // Unlike the other controls, each user change to brightness also saves the current
                // profile.
                ProfileManager.saveCurrentProfile(settings.mainActivity)

            }


        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

    }
    /**
     * Stores the progress as a plain percentage and shows it unchanged; unlike brightness, no
     * profile is saved.
     */
    class PercentListener(private val sharedPreferences: SharedPreferences, private val settings: SettingsFragment): SeekBar.OnSeekBarChangeListener{
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

            if(fromUser) {

                sharedPreferences.edit().putInt(settings.getString(R.string.percentKey), progress).apply()
                settings.mainActivity.applyPreferences()
                settings.mainActivity.findViewById<TextView>(R.id.percentValue).text = "${progress}%"

                // Same 25-point icon buckets as onStart, and a progress of 100 or more leaves the
                // icon unchanged.
                when {
                    (progress < 25) -> settings.mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_lowest)
                    (progress < 50) -> settings.mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_low)
                    (progress < 75) -> settings.mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_high)
                    (progress < 100) -> settings.mainActivity.findViewById<ImageView>(R.id.percentIcon).setImageResource(R.drawable.percent_icon_highest)
                }

            }


        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }

    }

    /**
     * Notifies the activity that the map changed, hides the bottom sheet completely, then shows a
     * short confirmation toast.
     */
    private fun onApplyClicked(settings: SettingsFragment, button: View){

        settings.mainActivity.onMapChanged()
        settings.mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        Toast.makeText(settings.mainActivity, "OK", Toast.LENGTH_SHORT).show()

    }

    /**
     * Opens the profile settings and collapses the bottom sheet rather than hiding it.
     */
    private fun onCancelClicked(settings: SettingsFragment, button: View){

        ProfileManager.openProfileSettings(settings.mainActivity)
        settings.mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

    }

    companion object

}
