/*
 * Shows and edits one waypoint in a MapActivity bottom sheet. onCreateView wires the text fields
 * and buttons, builds the info text and highlights the waypoint on the map. onViewCreated
 * collapses the sheet and, when a location and heading exist, calls updateDirection, which callers
 * may repeat as new positions arrive. Edits change the waypoint object in place and enable save
 * and revert. Save writes through mapDAO and refreshes the POIs; revert restores text, coordinates
 * and the hidden flag from the origCoor/origHidden snapshot. The waypoint must be assigned before
 * the view is created on a fresh start, and onDestroyView undoes the map highlight.
 */
package app.map.ui

import android.app.AlertDialog
import android.graphics.PointF
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.gpx.Waypoint
import app.map.data.R.layout as LayoutRes
import app.map.data.StoragePaths
import app.map.data.R.string as StringRes
import app.map.data.ThemeIds
import app.map.data.R.id as ViewIds
import app.map.util.TextFieldHelper
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.util.Date
import kotlin.math.roundToInt

class WaypointFragment : Fragment() {

    /**
     * Read as soon as onCreateView runs, so on a fresh start it must be set first; on recreation
     * it is reloaded from mapDAO by the id saved in onSaveInstanceState.
     */
    lateinit var waypoint: Waypoint
    private lateinit var mainActivity: MapActivity
    lateinit var titleTextEdit: EditText
    private lateinit var descriptionTextEdit: EditText
    private lateinit var distanceTextView: TextView
    private lateinit var azimuthTextView: TextView
    private lateinit var needle: ImageView
    private lateinit var startNavigationButton: Button
    /**
     * Baseline for revert, taken in onCreateView and replaced after each save so revert goes back
     * to the last stored position and hidden flag.
     */
    private lateinit var origCoor: PointF
    private var origHidden = false

    /**
     * Removes the waypoint from storage and reloads the POIs so the map drops it, recomputes
     * without forcing a redraw, then closes the panel through the activity's back handling.
     */
    private fun deleteWaypoint() {
        mainActivity.mapDAO.deleteWaypoint(waypoint)
        mainActivity.reloadPois()
        mainActivity.mapView.recompute(redraw = false)
        mainActivity.handleBackPress()
    }

    private fun showDeleteDialog() {
        // Delete is the negative button and Cancel the neutral one; only the delete path reaches
        // deleteWaypoint.
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext(), ThemeIds.themeDialog)
        builder.setTitle(getString(StringRes.deleteWaypointTitle))
        builder.setMessage(waypoint.name)
        builder.setNegativeButton(StringRes.delete) { _, _ ->
            deleteWaypoint()
        }
        builder.setNeutralButton(StringRes.cancel) { dialog, _ ->
            dialog.cancel()
        }
        builder.show()
    }

    /**
     * targetPos is the current location and bearing is the device heading in radians, as the
     * conversion below shows; the first call reveals the direction views and hides the
     * start-navigation button.
     */
    fun updateDirection(targetPos: PointF, bearing: Float) {

        if (distanceTextView.visibility != View.VISIBLE) {
            distanceTextView.visibility = View.VISIBLE
            azimuthTextView.visibility = View.VISIBLE
            needle.visibility = View.VISIBLE
            startNavigationButton.visibility = View.GONE
        }

        val distance = GeoUtils.distanceMeters(targetPos, waypoint.coor)

        // compute azimuth
        var azimuth = GeoUtils.bearingBetween(targetPos, waypoint.coor)
        // Shifts a negative bearing into 0..360, e.g. -45 becomes 315, so the azimuth label never
        // shows a minus sign.
        if (azimuth < 0) azimuth += 360

        distanceTextView.text = GeoUtils.formatDistance(distance)
        azimuthTextView.text = "${azimuth.roundToInt()}°"

        // Turns the heading into degrees and subtracts it so the needle points toward the waypoint
        // relative to the device, e.g. azimuth 90 with heading PI/2 gives 0; results can be
        // negative, which the rotation accepts.
        val degree = azimuth - (bearing / Math.PI * 180.0).toFloat()
        needle.rotation = degree
    }



    /**
     * Only the id is saved, so unsaved edits are not kept when the view is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("waypointid",waypoint.pointId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Undoes the highlight set at the end of onCreateView and resets the marker scale to 20 before
     * the map buffer redraws.
     */
    override fun onDestroyView() {
        mainActivity.mapView.mapBuffer?.selectedWaypoint = null
        mainActivity.mapView.mapBuffer?.selectedWaypointScale = 20f
        mainActivity.mapView.mapBuffer?.invalidate()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Collapses the sheet each time the panel is shown so the map stays visible.
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED

        TextFieldHelper.attach(titleTextEdit,mainActivity,240f)

        // update direction
        if (mainActivity.mapView.lastLocation != null && mainActivity.mapView.heading != null) updateDirection(mainActivity.mapView.lastLocation!!,mainActivity.mapView.heading!!)
    }

    /**
     * Any text change, including programmatic setText, enables save and revert; this is why revert
     * disables them again after its own setText calls.
     */
    class TitleTextWatcher(private val saveButton: Button, private val revertButton: Button)  : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(charsequence: CharSequence?, i: Int, j: Int, k: Int) {}
        override fun onTextChanged(charsequence: CharSequence?, i: Int, j: Int, k: Int) {
            saveButton.isEnabled = true
            revertButton.isEnabled = true
        }
    }

    /**
     * Behaves exactly like TitleTextWatcher, but is attached to the description field.
     */
    class DescriptionTextWatcher(private val saveButton: Button, private val revertButton: Button) : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {}
        override fun beforeTextChanged(charsequence: CharSequence?, i: Int, j: Int, k: Int) {}
        override fun onTextChanged(charsequence: CharSequence?, i: Int, j: Int, k: Int) {
            saveButton.isEnabled = true
            revertButton.isEnabled = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        mainActivity = activity as MapActivity

        // restore waypoint from bundle

        if (savedInstanceState != null) {
            // Reloads the stored waypoint by id, replacing any waypoint assigned before
            // recreation.
            val waypointId = savedInstanceState.getInt("waypointid")
            waypoint = mainActivity.mapDAO.getWaypoint(waypointId)
        }

        // inflate the fragment view
        val fragmentView = inflater.inflate(LayoutRes.waypointFragment,container,false)

        // get relevant views
        titleTextEdit = fragmentView.findViewById(ViewIds.titleEdit)
        descriptionTextEdit = fragmentView.findViewById(ViewIds.descriptionEdit)

        titleTextEdit.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                titleTextEdit.requestFocus()
            }
        }

        descriptionTextEdit.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                descriptionTextEdit.requestFocus()
            }
        }

        // set text edit content
        titleTextEdit.setText(waypoint.name)
        descriptionTextEdit.setText(waypoint.description)

        // remember waypoint position and hidden flag to restore them on reset
        origCoor = waypoint.coor
        // Coordinates and the hidden flag are snapshotted because the move and hide buttons change
        // the waypoint directly, while text edits stay in the fields until save.
        origHidden = waypoint.isHidden

        // set share button listener
        val shareButton = fragmentView.findViewById<ImageButton>(ViewIds.shareButton)
        shareButton.setOnClickListener {
            // Builds the path from the export directory plus the sanitized name plus .gpx; sharing
            // only happens when exportToFile returns a uri.
            val fileName = StoragePaths.getExportDir(mainActivity).toString() + "/" + StoragePaths.sanitizeFileName(waypoint.name) + ".gpx"
            val file = File(fileName)
            val uri = waypoint.exportToFile(file,mainActivity)
            if (uri != null) mainActivity.shareFile(uri,requireContext().getString(StringRes.shareTitle))
        }

        // set delete button listener
        val deleteButton = fragmentView.findViewById<Button>(ViewIds.deleteButton)
        deleteButton.setOnClickListener {
            showDeleteDialog()
        }

        // set revert and save button listener
        val revertButton = fragmentView.findViewById<Button>(ViewIds.revertButton)
        val saveButton = fragmentView.findViewById<Button>(ViewIds.saveButton)

        revertButton.setOnClickListener {
            titleTextEdit.setText(waypoint.name)
            descriptionTextEdit.setText(waypoint.description)
            // Name and description come back from the waypoint itself, which only save writes, so
            // they hold the last stored text.
            waypoint.coor = origCoor
            // the hide button turns the flag back, on the map too
            if (waypoint.isHidden != origHidden) fragmentView.findViewById<Button>(ViewIds.hideButton).performClick()
            // The buttons are disabled after setText and performClick because both fire listeners
            // that enable them again.
            mainActivity.mapView.redrawMapBuffer(caller = "waypoint")
            saveButton.isEnabled = false
            revertButton.isEnabled = false
        }

        saveButton.setOnClickListener {
            waypoint.name = titleTextEdit.text.toString()
            waypoint.description = descriptionTextEdit.text.toString()
            // A pointId of -1 marks a waypoint that is not yet stored; the insert's returned id is
            // kept so later saves update instead of inserting again.
            if (waypoint.pointId == -1) {
                waypoint.pointId = mainActivity.mapDAO.insertWaypoint(waypoint).toInt()
            } else {
                mainActivity.mapDAO.updateWaypoint(waypoint)
            }
            mainActivity.reloadPois()
            mainActivity.mapView.recompute(redraw = false)
            // The saved state becomes the new revert baseline.
            origCoor = waypoint.coor
            origHidden = waypoint.isHidden
            saveButton.isEnabled = false
            revertButton.isEnabled = false
        }

        revertButton.isEnabled = false
        // A new, unstored waypoint keeps save enabled so it can be stored without any edit.
        if (waypoint.pointId != -1) saveButton.isEnabled = false

        // set assign cross buttons
        val assignCrossButton = fragmentView.findViewById<Button>(ViewIds.assignCrossButton)
        assignCrossButton.setOnClickListener {
            // Moves the waypoint to the map center and redraws the buffer; nothing is stored until
            // save.
            waypoint.coor = mainActivity.mapView.center
            saveButton.isEnabled = true
            revertButton.isEnabled = true
            mainActivity.mapView.redrawMapBuffer(caller = "move to cross")
        }

        // set hide buttons
        val flagButton = fragmentView.findViewById<Button>(ViewIds.hideButton)
        flagButton.setOnClickListener {
            // Besides toggling this object, the flag is copied to every POI entry with the same
            // pointId, so the activity's list matches even if its entries are separate objects.
            waypoint.isHidden = !waypoint.isHidden
            saveButton.isEnabled = true
            revertButton.isEnabled = true
            @Suppress("UNCHECKED_CAST")
            val waypointList = mainActivity.pois as List<Waypoint>
            for (w in waypointList) {
                if (w.pointId == waypoint.pointId) w.isHidden = waypoint.isHidden
            }
            mainActivity.mapView.recompute(redraw = false)
            flagButton.text = if (waypoint.isHidden) getString(StringRes.showWaypoint) else getString(StringRes.hideWaypoint)
        }
        flagButton.text = if (waypoint.isHidden) getString(StringRes.showWaypoint) else getString(StringRes.hideWaypoint)

        // set assign track button
        val assignTrackButton = fragmentView.findViewById<Button>(ViewIds.assignTrackButton)
        assignTrackButton.setOnClickListener {
            // assign track
            saveButton.isEnabled = true
            revertButton.isEnabled = true
            // Toggles between no track (0) and the first loaded track: trackId 0 with tracks [id
            // 7, ...] becomes 7, and the next click gives 0. Unlike the other edits, this is
            // written to storage at once.
            waypoint.trackId = if ((waypoint.trackId == 0) && (mainActivity.mapView.tracks.isNotEmpty())) mainActivity.mapView.tracks[0].id else 0
            mainActivity.mapDAO.updateWaypoint(waypoint)
            assignTrackButton.text = if (waypoint.trackId == 0) getString(StringRes.assignTrack) else getString(StringRes.unassignTrack)
        }
        assignTrackButton.text = if (waypoint.trackId == 0) getString(StringRes.assignTrack) else getString(StringRes.unassignTrack)

        // Hidden only when there is nothing to assign and nothing to unassign.
        assignTrackButton.visibility = if ((mainActivity.mapView.tracks.isEmpty())&&(waypoint.trackId == 0)) View.GONE else View.VISIBLE

        // hide editing buttons unless in SPM mode

        if ((mainActivity.getAppMode() != "SPM")) {
            // Outside SPM mode the move, hide and track buttons are hidden, so only text edits,
            // share and delete remain.
            assignCrossButton.visibility = View.GONE
            flagButton.visibility = View.GONE
            assignTrackButton.visibility = View.GONE
        }

        // listen to text changes
        titleTextEdit.addTextChangedListener(TitleTextWatcher(saveButton,revertButton))
        // Watchers are added after the fields are filled, so the initial setText does not enable
        // save or revert.
        descriptionTextEdit.addTextChangedListener(DescriptionTextWatcher(saveButton,revertButton))

        // generate waypoint info
        val infoView = fragmentView.findViewById<TextView>(ViewIds.infoText)
        val waypointCoor = waypoint.coor
        // Converts to the map's projection for the E/N line; the WGS line below uses the raw
        // coordinate.
        val projectionCoor = GeoUtils.wgsToProjection(waypointCoor,mainActivity.mapView.projection)

        // generate waypoint info
        val timestamp = if (waypoint.timestamp != 0L) "${GeoUtils.formatDate(Date(waypoint.timestamp))}" else ""
        // A zero timestamp or an elevation of 0 or less gives an empty part, which leaves a blank
        // spot in the info text.
        val altitude = if (waypoint.elevation > 0) "${waypoint.elevation.roundToInt()} ${getString(StringRes.elevationUnit)}" else ""

        val pref = mainActivity.sharedPreferences
        val formatKey = requireContext().getString(StringRes.coordinateFormatKey)

        // The coordinate format falls back to "1" when the preference is missing.
        val wgsUnit = pref.getString(formatKey, "1") ?: "1"
        val wgsStr = GeoUtils.formatPosition(waypoint.coor,wgsUnit)

        infoView.text = """
            E ${projectionCoor.x.roundToInt()} N ${projectionCoor.y.roundToInt()} $altitude
            $wgsStr
            $timestamp
        """.trimIndent()

        // prepare navigation components
        distanceTextView = fragmentView.findViewById(ViewIds.distanceText)
        azimuthTextView = fragmentView.findViewById(ViewIds.azimuthText)
        needle = fragmentView.findViewById(ViewIds.needle)
        startNavigationButton = fragmentView.findViewById(ViewIds.startNavigationButton)

        // hide direction views while no heading is available
        if (mainActivity.mapView.heading == null) {
            // INVISIBLE keeps the views' layout space, and updateDirection makes them visible once
            // a heading arrives.
            distanceTextView.visibility = View.INVISIBLE
            azimuthTextView.visibility = View.INVISIBLE
            needle.visibility = View.INVISIBLE
            startNavigationButton.visibility = View.VISIBLE
        }

        // add listener to start navigation mode button
        startNavigationButton.setOnClickListener {
            // Starts location mode and hides the button; distance and needle appear when
            // updateDirection is next called.
            mainActivity.startLocationMode()
            startNavigationButton.visibility = View.GONE
        }

        // Highlights this waypoint on the map until onDestroyView clears it.
        mainActivity.mapView.mapBuffer?.selectedWaypoint = waypoint
        mainActivity.mapView.mapBuffer?.invalidate()

        return fragmentView
    }
}
