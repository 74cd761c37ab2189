package app.map.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.gpx.Track
import app.map.data.R.id as ViewIds
import app.map.data.R.layout as LayoutRes
import app.map.data.R.string as AppStrings
import app.map.data.ThemeIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.gui.TrackGraphView
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener
import java.util.Date
import kotlin.math.roundToInt

/**
 * The track panel of the bottom sheet: name, summary and elevation profile of the shown track
 * (slot 0 of mapView.tracks), with rename, colour, cut, simplify and share.
 */
class TrackEditFragment : Fragment() {

    private lateinit var mainActivity: MapActivity
    private lateinit var titleTextView: TextView
    private lateinit var infoTextView: TextView
    private lateinit var detailsTextView: TextView
    private lateinit var trackGraph: TrackGraphView

    /**
     * With false the summary leaves out the estimated time, e.g. for a track just recorded.
     */
    private var showTrackInfo = true

    /**
     * Simplify, cut and import replace or change this track in place, so it is always read from the
     * map view.
     */
    private val track: Track get() = mainActivity.mapView.tracks[0]

    fun setShowTrackInfo(show: Boolean) {
        showTrackInfo = show
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mainActivity = activity as MapActivity
        val view = inflater.inflate(LayoutRes.trackEditFragment, container, false)
        titleTextView = view.findViewById(ViewIds.trackTitle)
        infoTextView = view.findViewById(ViewIds.trackInfoText)
        detailsTextView = view.findViewById(ViewIds.trackDetailsText)
        trackGraph = view.findViewById(ViewIds.trackGraph)

        view.findViewById<Button>(ViewIds.renameButton).setOnClickListener { showRenameDialog() }
        view.findViewById<Button>(ViewIds.colorButton).setOnClickListener { showColorDialog() }
        // The cuts act at the graph's marker, the track point under the map centre; touching the
        // graph moves the map there. Without a marker the index is 0 and nothing is cut.
        view.findViewById<Button>(ViewIds.cutBeforeButton).setOnClickListener {
            track.cutBefore(trackGraph.targetIndex)
            saveTrack()
        }
        view.findViewById<Button>(ViewIds.cutAfterButton).setOnClickListener {
            track.cutAfter(trackGraph.targetIndex)
            saveTrack()
        }
        view.findViewById<Button>(ViewIds.simplifyButton).setOnClickListener {
            // simplify returns a copy with the same id; parts of three points or fewer are dropped,
            // so a result of less than two points leaves the track as it is.
            val simplified = track.simplify(track, 0.1)
            if (simplified.trackpoints.size > 1) {
                mainActivity.mapView.tracks[0] = simplified
                saveTrack()
            }
        }
        val shareButton = view.findViewById<Button>(ViewIds.shareTrackButton)
        shareButton.setOnClickListener { mainActivity.onShareTrack(shareButton, track, this) }

        if (mainActivity.mapView.tracks.isNotEmpty()) titleTextView.text = track.name
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (mainActivity.mapView.tracks.isEmpty()) {
            mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        updateTrackGraph()
    }

    /**
     * Redraws the profile with its marker at the map centre. The graph calls back
     * updateDetailsText and updateTrackInfo.
     */
    fun updateTrackGraph() {
        if (view == null || mainActivity.mapView.tracks.isEmpty()) return
        titleTextView.text = track.name
        trackGraph.showTrack(track, mainActivity, this, true, 0)
    }

    /**
     * The track point at index: distance from the start, elevation and time, as far as known.
     */
    fun updateDetailsText(index: Int?) {
        if (view == null || mainActivity.mapView.tracks.isEmpty()) return
        val i = index ?: 0
        if (i !in track.trackpoints.indices) return
        val point = track.trackpoints[i]
        val distance = GeoUtils.formatDistance(GeoUtils.trackLength(track, 0, i + 1))
        val elevation = if (point.elevation > 0) "  ${point.elevation.roundToInt()} m" else ""
        val time = if (point.timestamp != 0L) "  " + GeoUtils.formatTimestamp(Date(point.timestamp)) else ""
        detailsTextView.text = "$distance$elevation$time"
    }

    /**
     * The summary from index to the end: distance, ascent, descent and (unless switched off) the
     * time, recorded for a track with times shown from its start and estimated otherwise, with
     * the share already covered when index is past the start.
     */
    fun updateTrackInfo(index: Int) {
        if (view == null || mainActivity.mapView.tracks.isEmpty()) return
        infoTextView.text = track.describe(index, false, if (showTrackInfo) 3 else 1, 0)
    }

    /**
     * Stores the changed track (updateTrack inserts a track not stored yet) and redraws map and
     * profile.
     */
    private fun saveTrack() {
        track.resetComputation()
        mainActivity.mapDAO.updateTrack(track)
        mainActivity.mapView.recompute(zoom = false)
        updateTrackGraph()
    }

    private fun showRenameDialog() {
        val nameEdit = EditText(requireContext())
        nameEdit.setText(track.name)
        AlertDialog.Builder(requireContext(), ThemeIds.themeDialog)
            .setTitle(getString(AppStrings.renameTrack))
            .setView(nameEdit)
            .setPositiveButton(getString(AppStrings.ok)) { _, _ ->
                val name = nameEdit.text.toString().trim()
                if (name.isNotEmpty()) {
                    track.name = name
                    saveTrack()
                }
            }
            .setNegativeButton(getString(AppStrings.cancel)) { dialog, _ -> dialog.cancel() }
            .show()
    }

    private fun showColorDialog() {
        val builder = ColorPickerDialog.Builder(requireContext())
            .setTitle(getString(AppStrings.trackColor))
            .setPositiveButton(getString(AppStrings.ok), ColorEnvelopeListener { envelope, _ ->
                track.color = envelope.color
                saveTrack()
            })
            .setNegativeButton(getString(AppStrings.cancel)) { dialog, _ -> dialog.cancel() }
            .attachAlphaSlideBar(true)
            .attachBrightnessSlideBar(true)
        builder.colorPickerView.setInitialColor(track.color)
        builder.show()
    }
}
