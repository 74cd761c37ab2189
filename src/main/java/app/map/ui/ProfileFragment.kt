/*
 * Shows the list of route profiles in a bottom sheet of the map activity. Tapping a row loads or
 * resets that profile, and swiping it right renames it. onCreateView builds one Item per name from
 * ProfileManager.getProfileNames, taking each label from a saved preference, a string resource or
 * the raw key, and hands the shared items list to ProfileAdapter. The adapter and the swipe dialog
 * both index ProfileManager.getProfileNames by list position, so items must keep the same order
 * and count as that array. Both use one preferences file, named after the package with an
 * "_preferences" suffix, where custom labels are stored under each profile name and the active
 * profile is read from "currentProfile".
 */
package app.map.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.gpx.ProfileManager
import app.map.data.R.string as AppStrings
import app.map.data.R.color as ColorIds
import app.map.data.R.drawable as DrawableIds
import app.map.data.R.layout as LayoutRes
import app.map.data.ThemeIds
import app.map.data.R.id as ViewIds
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior

@SuppressLint("SetTextI18n")
class ProfileFragment : Fragment() {
    /**
     * Set from the host activity at the start of onCreateView; the adapter, the swipe callbacks
     * and onViewCreated all rely on that having run first.
     */
    lateinit var mapActivity: MapActivity
    private lateinit var listView: RecyclerView
    private lateinit var calculationView: View
    /**
     * Shared by reference with ProfileAdapter, so clearing, adding or editing entries here is what
     * the adapter shows once it is notified.
     */
    val items = mutableListOf<Item>()

    /**
     * One row: the shown label, a drawable id (0 makes the adapter fall back to the default icon)
     * and the help link opened by the action icon; text is a var so a rename can update the row in
     * place.
     */
    data class Item(
        var text: String,
        val image: Int,
        val url: String
    )
    /**
     * Binds each Item to a row and routes taps on label or icon to loading or resetting the
     * profile at the same index.
     */
    class ProfileAdapter(private val items: MutableList<Item>, private val mapActivity: MapActivity) :
        RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(LayoutRes.profileItem, parent, false)
            return ProfileViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ProfileViewHolder, position: Int) {
            val context = viewHolder.itemView.context
            // Preferences are reopened on each bind, so the highlight follows the current
            // "currentProfile" value; with nothing stored, the default "none" matches no name and
            // no row is bold.
            val sharedPreferences: SharedPreferences? = mapActivity.getSharedPreferences(
                (mapActivity.packageName ?: "com.example.mapapp") + "_preferences", Context.MODE_PRIVATE
            )
            val item = items[position]
            viewHolder.label.text = item.text

            viewHolder.root.setBackgroundColor(ContextCompat.getColor(context, ColorIds.primary))
            val currentProfile = sharedPreferences?.getString("currentProfile", "none")
            // Highlight the selected profile
            if (ProfileManager.getProfileNames()[position] == currentProfile) {
                // Create a SpannableString and apply bold style
                val spannableString = SpannableStringBuilder(item.text)
                // The active row gets a bold span over the whole label and a primary icon tint,
                // and every other row gets a normal span and a secondary tint, which also clears
                // styling a recycled holder kept from an earlier bind.
                spannableString.setSpan(StyleSpan(Typeface.BOLD), 0, item.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                viewHolder.label.text = spannableString
                val themeColor = ContextCompat.getColor(context, ColorIds.primary)
                viewHolder.icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)

            } else {
                val themeColor = ContextCompat.getColor(context, ColorIds.secondary)
                viewHolder.icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
                // Create a SpannableString and apply normal style
                val spannableString = SpannableStringBuilder(item.text)
                spannableString.setSpan(StyleSpan(Typeface.NORMAL), 0, item.text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                viewHolder.label.text = spannableString

            }

            // Zero means no drawable was found, as getIdentifier reports it in onCreateView.
            viewHolder.icon.setImageResource(if (item.image != 0) item.image else DrawableIds.defaultProfile )
            // Opens this row's help link through ProfileManager.
            viewHolder.actionIcon.setOnClickListener {
                ProfileManager.openUrl(item.url, context)
            }


            // Both listeners use position and currentProfile as they were when the row was bound:
            // the active profile asks for a reset, any other is loaded, and either way the bottom
            // sheet is hidden.
            viewHolder.label.setOnClickListener {

                if (ProfileManager.getProfileNames()[position] == currentProfile) {
                    ProfileManager.confirmProfileReset(mapActivity, ProfileManager.getProfileNames()[position]) {
                        // After a reset the label shows the profile's string resource, not a
                        // custom name saved in preferences.
                        viewHolder.label.text = mapActivity.getString(mapActivity.resources.getIdentifier("profile_$currentProfile", "string", mapActivity.packageName))
                    }
                } else ProfileManager.loadProfile(mapActivity, ProfileManager.getProfileNames()[position])
                mapActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

            }
            // Same behaviour as the label tap, so either part of the row acts as the target.
            viewHolder.icon.setOnClickListener {
                if (ProfileManager.getProfileNames()[position] == currentProfile) {
                    ProfileManager.confirmProfileReset(mapActivity, ProfileManager.getProfileNames()[position]) {
                        viewHolder.label.text = mapActivity.getString(mapActivity.resources.getIdentifier("profile_$currentProfile", "string", mapActivity.packageName))
                    }
                } else ProfileManager.loadProfile(mapActivity, ProfileManager.getProfileNames()[position])
                mapActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN

            }
        }

        override fun getItemCount(): Int {
            return items.size
        }


        // Finds the three child views once per inflated row, so binding does not search the view
        // tree again.
        class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(ViewIds.icon)
            val label: TextView = view.findViewById(ViewIds.label)
            val actionIcon: ImageView = view.findViewById(ViewIds.actionIcon)
            val root: View = view
        }

    }
    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The host must be a MapActivity; any other activity makes this cast throw.
        mapActivity = activity as MapActivity

        val view = inflater.inflate(LayoutRes.profileFragment, container, false)
        // Set the position of the fragment
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Full width, content height and top gravity keep the list pinned to the top of its frame.
        params.gravity = Gravity.TOP
        view.layoutParams = params
        // Initialize text and image lists
        val textList: MutableList<String> = mutableListOf()
        val imageList: MutableList<Int> = mutableListOf()
        val urlList: MutableList<String>
        val sharedPreferences: SharedPreferences? = mapActivity.getSharedPreferences(
            (mapActivity.packageName ?: "com.example.mapapp") + "_preferences", Context.MODE_PRIVATE
        )

        // The order of this array sets the row order, and the adapter and the swipe dialog look
        // names up by the same index.
        val profileNames: Array<String> = ProfileManager.getProfileNames()
        // Retrieve custom values from shared preferences or fallback to defaults
        for (p in profileNames) {
            val textId = mapActivity.resources.getIdentifier("profile_$p", "string", mapActivity.packageName)
            var name = sharedPreferences?.getString(p, null)
            // A saved name of one character or less counts as unset, matching the dialog, which
            // only saves input longer than one character. The fallback is the "profile_<name>"
            // string resource, or the literal text "profile_<name>" when getIdentifier returns 0.
            if (name == null || name.length <= 1) {
                if (textId == 0)
                    name = "profile_$p"
                else name = mapActivity.getString(textId)
            }
            textList.add(name)

            // A missing "profile_<name>" drawable is replaced by the default icon here already, so
            // every Item built here has a nonzero image.
            val image = mapActivity.resources.getIdentifier("profile_$p", "drawable", mapActivity.packageName)
            imageList.add(if (image != 0) image else DrawableIds.defaultProfile )
        }

        // Define the URLs for each profile item
        val language = mapActivity.getString(AppStrings.languageCode)
        // Entry i is the link for row i: indexes 0 and 10 point to support FAQ pages, and 1 to 9
        // to anchors named after each profile. The names array must hold at least ten entries, and
        // since items reads urlList[i] for every name, it may hold at most eleven.
        urlList = mutableListOf(
            "https://mapapp.example/support?faq=profiles_whyundetermined&lang=${language}",
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[1],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[2],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[3],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[4],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[5],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[6],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[7],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[8],
            "https://mapapp.example/index_${language}.html#" + ProfileManager.getProfileNames()[9],
            "https://mapapp.example/support?faq=world_0&lang=${language}")

        // Remove the "_de." from each URL after the first if it exists

        for (i in 1 until urlList.size) {
            // With language "de", "index_de.html#x" becomes "index.html#x"; for other languages
            // there is no "_de." and the text is unchanged. Index 0 is skipped.
            urlList[i] = urlList[i].replace("_de.", ".")
        }

        // Map the retrieved text and image values to the items list; a recreated view starts it anew
        items.clear()
        // textList, imageList and urlList are filled in step, so index i in each belongs to the
        // same profile.
        for (i in textList.indices) {
            items.add(Item(textList[i], imageList[i], urlList[i]))
        }

        // Find the RecyclerView in the view and configure it
        listView = view.findViewById(ViewIds.profileList) // Use findViewById to get the RecyclerView
        listView.layoutManager = LinearLayoutManager(mapActivity) // Set the layout manager for a vertical list
        // Receives the same items list, so later changes to items only show after a notify call on
        // this adapter.
        val adapter = ProfileAdapter(items, mapActivity)
        listView.adapter = adapter // Assign the adapter to the RecyclerView

        // Create a custom swipe action
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // No need for move functionality
                return false
            }

            // A right swipe opens a rename dialog instead of removing the row; the row stays
            // swiped out until the adapter is notified on save or cancel.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // Create an AlertDialog Builder
                val alertDialog = AlertDialog.Builder(mapActivity, ThemeIds.themeDialog).create()
                alertDialog.setTitle(getString(AppStrings.editProfile)) // Set the title
                // Create an EditText for user input
                val dialogText = EditText(requireContext())
                dialogText.requestFocus() // Set focus
                dialogText.setPadding(16, 8, 16, 8)
                dialogText.setTextColor(ContextCompat.getColor(requireContext(), ColorIds.primary))
                dialogText.setHintTextColor(ContextCompat.getColor(requireContext(), ColorIds.secondary))
                // Get the position of the swiped item
                val position = viewHolder.adapterPosition
                // The current label is only a hint, not prefilled text, so saving an untouched
                // field stores nothing.
                dialogText.hint = items[position].text

                // Get the profile name and prepare the dialog button label
                val profile = ProfileManager.getProfileNames()[position]
                // The save action sits in the negative button slot and reuses the edit label as
                // its text.
                val dialogButtonLabel = getString(AppStrings.editProfile)
                alertDialog.setView(dialogText)

                // Set the save button functionality
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, dialogButtonLabel) { _, _ ->
                    val enteredText = dialogText.text.toString()
                    // Input of one character or less is ignored, but the row is still rebound
                    // below, which slides it back into place.
                    if (enteredText.length > 1) {
                        // Save user input to shared preferences
                        val editor = sharedPreferences?.edit()
                        // Stored under the raw profile name, the key onCreateView reads on its
                        // next build; the Item is changed too, so the list updates without a
                        // rebuild.
                        editor?.putString(profile, enteredText)
                        editor?.apply()

                        items[position].text = enteredText
                        mapActivity.onCustomizeMenu()
                    }
                    listView.adapter!!.notifyItemChanged(position)
                }

                // Set the cancel button functionality
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(AppStrings.cancel)) { dialog, _ ->
                    dialog.cancel()
                }

                // Cancelling, by the cancel button or a touch outside, rebinds every row and
                // returns the swiped one to its place.
                alertDialog.setOnCancelListener {
                    listView.adapter!!.notifyDataSetChanged()
                }

                // Set background to dismiss the dialog when touched outside
                alertDialog.setCanceledOnTouchOutside(true)
                alertDialog.show()
                // Customize the button text color
                val saveButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                // The colour is applied after show, since the dialog's button views are only
                // available once it has been shown.
                saveButton.setTextColor(ContextCompat.getColor(requireContext(), ColorIds.accent))
            }
            // Customize the swipe action buttons
            override fun onChildDraw(
                canvas: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isCurrentlyActive: Boolean
            ) {
                // Customize the action text and color
                val actionText = getString(AppStrings.editProfile)
                val paint = Paint().apply {
                    // Text is primary in night mode and dark otherwise; the background below uses
                    // secondary in both.
                    color = if ((requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                        ContextCompat.getColor(requireContext(), ColorIds.primary)
                    else
                        ContextCompat.getColor(requireContext(), ColorIds.dark)

                    // 15 dp converted to pixels; textSize also stands in for the text height when
                    // centring vertically.
                    textSize = GeoUtils.dpToPx(15.0f, mapActivity)
                }

                // Get the item's height and bounds from the ViewHolder
                val itemView = viewHolder.itemView
                val height = itemView.bottom - itemView.top
                val width = itemView.right - itemView.left

                // Calculate X and Y positions for the text
                val textWidth = paint.measureText(actionText)
                val textHeight = paint.textSize
                // width / 8 is integer division: a 1080 px row with 200 px text gives x = 135 -
                // 100 = 35.
                val x = (width / 8) - (textWidth / 2) // Center around one eighth of the width
                // For a row with top 300, height 150 and text size 40, the baseline is y = 300 +
                // 75 + 20 = 395.
                val y = itemView.top + (height / 2) + (textHeight / 2) // Center vertically

                // Create a paint for the background
                val backgroundPaint = Paint().apply {
                    // Fill for the strip the drag uncovers; it and the label are drawn only once
                    // dX passes 100 px to the right, and the strip's right edge follows dX so it
                    // grows with the drag.
                    color = ContextCompat.getColor(requireContext(), ColorIds.secondary)
                }

                // Only draw the text if the item is being swiped (dX > 0 indicates swipe to the right)
                if (dX > 100) {
                    // Draw the background rectangle
                    canvas.drawRect(
                        itemView.left.toFloat(),
                        itemView.top.toFloat(),
                        dX,
                        itemView.bottom.toFloat(),
                        backgroundPaint
                    )

                    // Draw the text
                    canvas.drawText(actionText, x, y.toFloat(), paint)
                }

                // Call the super method for default behavior
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        })

        // Attach the ItemTouchHelper to the RecyclerView
        itemTouchHelper.attachToRecyclerView(listView)


        calculationView = view.findViewById(ViewIds.calculation)
        // Sized to the map view's height at this moment; a map view not yet laid out reports 0.
        calculationView.layoutParams.height = mapActivity.mapView.height

        listView.setHasFixedSize(true) // Item changes do not change the RecyclerView's size

        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Opens the sheet fully; the label and icon taps in the adapter hide it again after
        // loading or resetting a profile.
        super.onViewCreated(view, savedInstanceState)

        // Set the BottomSheetBehavior state to expanded after the view is created
        mapActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
