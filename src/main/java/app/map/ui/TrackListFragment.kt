/*
 * Shows the stored tracks in a bottom-sheet list with a case-insensitive name search, swipe
 * gestures and an options menu, all acting on the host MapActivity. The list lives in two fields:
 * allTracks holds every track from mapDAO, and trackList holds the search-filtered subset that
 * TrackAdapter renders and that the menu and swipes act on. Swiping left asks before deleting and
 * swiping right shares the track as a GPX file. Tapping a row puts that track first on the map and
 * opens TrackEditFragment. Each deletion reloads allTracks from the DAO, re-filters it and redraws
 * the list and the map.
 */
package app.map.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gpx.Track
import app.map.data.R
import app.map.data.StoragePaths
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class TrackListFragment : Fragment() {

    /**
     * Filtered view of allTracks that the adapter reads; it is rebuilt whenever the search text
     * changes or a swipe deletion finishes.
     */
    lateinit var trackList: List<Track>
    lateinit var allTracks: List<Track>
    private lateinit var listView: RecyclerView
    private lateinit var searchEditText: EditText
    private var targetTrack: Track? = null
    private lateinit var nestedScrollView: NestedScrollView
    /**
     * Last text seen by the search watcher, kept so a swipe deletion can re-apply the same filter
     * after the list reloads.
     */
    private var searchText: CharSequence = ""
    /**
     * Adapter position to scroll back to once the view is laid out; -1 means no scroll is done.
     */
    private var scrollPosition: Int = -1

    /**
     * Set at the start of onCreateView, so every other member may only run after the view has been
     * created.
     */
    private lateinit var mainActivity: MapActivity

    /**
     * A track whose id is -1 skips the DAO delete and the POI reload, but the map's displayed
     * tracks are cleared in every case.
     */
    private fun deleteTrack(track: Track) {
        if (track.id != -1) {
            mainActivity.mapDAO.deleteTrack(track)
            mainActivity.reloadPois()
        }
        mainActivity.mapView.tracks.clear()
    }

    /**
     * Exports the current filtered list and hands the result to the activity's share sheet: a lone
     * track is shared as its own GPX file, and several are bundled into one archive.
     */
    private fun exportTracks() {
        val paths = ArrayList<String>()
        // With exactly one track no archive is built, and the single GPX file is shared directly.
        if (trackList.size == 1) {
            val file = File(StoragePaths.getExportDir(mainActivity).toString() + "/" + StoragePaths.sanitizeFileName(trackList.get(0).name) + ".gpx")
            val f = trackList.get(0).exportGpx(file, mainActivity)
            f?.let { sysFile ->
                mainActivity.shareFile(sysFile, requireContext().getString(R.string.share))
            }
            return
        }
        // Tracks whose exportGpx returns null are left out, so the archive holds only files that
        // were written.
        for (track in trackList) {
            val file = File(StoragePaths.getExportDir(mainActivity).toString() + "/" + StoragePaths.sanitizeFileName(track.name) + ".gpx")
            val f = track.exportGpx(file, mainActivity)
            f?.let { paths.add(f.absolutePath) }
        }
        // If no track could be exported, nothing is shared.
        if (paths.size < 1) {
            return
        }
        val zipFile = File(StoragePaths.getExportDir(mainActivity).toString() + "/Tracks.zip")
        // Any earlier Tracks.zip is removed so the archive is built again from scratch.
        if (zipFile.exists()) {
            zipFile.delete()
        }
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile.absolutePath))).use { zipOut ->
            for (filePath in paths) {
                FileInputStream(filePath).use { fis ->
                    BufferedInputStream(fis).use { bis ->
                        try {
                            // The entry name is the part of the path from its last slash onward,
                            // so the export directory does not appear in the archive; if one entry
                            // fails it is only logged and the loop goes on to the next file.
                            zipOut.putNextEntry(ZipEntry(filePath.substring(filePath.lastIndexOf("/"))))
                            bis.copyTo(zipOut, 1024)
                        } catch (e: Exception) {
                            Log.e("smma", "**** Exception adding ZIP entry")
                        }
                    }
                }
            }
        }
        mainActivity.shareFile(zipFile, requireContext().getString(R.string.share))
    }

    /**
     * Asks before deleting every track in the list; the message starts with their count, for
     * example "3 " followed by the delete text.
     */
    private fun showDeleteDialog(tracks: List<Track>) {
        val alertDialog = AlertDialog.Builder(requireContext(), R.style.my_dialog).create()
        alertDialog.setTitle(getString(R.string.d_delTitle))
        alertDialog.setMessage(tracks.size.toString() + " " + getString(R.string.d_delMsg))
        // The button that confirms the deletion; it is turned red after show() because AlertDialog
        // only creates its buttons when it is shown.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.d_btnCancel)) { _, _ ->
            for (p in tracks) {
                // If a track being deleted is currently on the map, all map tracks are cleared
                // first so the map never keeps a deleted track.
                if (mainActivity.mapView.tracks.isNotEmpty()) {
                    if (mainActivity.mapView.tracks.any { it.id == p.id }) {
                        mainActivity.mapView.tracks.clear()
                    }
                }
                mainActivity.mapDAO.deleteTrack(p)
            }
            allTracks = mainActivity.mapDAO.tracks
            // Clearing the search field fires the TextWatcher, which re-filters the reloaded
            // allTracks with an empty query and so shows every remaining track.
            searchEditText.setText("")
            mainActivity.reloadPois()
            mainActivity.mapView.recompute(zoom = false)
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnBack)) { dialog, _ ->
            dialog.cancel()
        }
        alertDialog.show()
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED)
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard so it does not cover the dialog.
        imm.hideSoftInputFromWindow(listView.windowToken, 0)
    }

    @SuppressLint("UseRequireInsteadOfGet")
    private fun showOptionsDialog(highlightedTracks: List<Track>, menu: Array<String>) {
        // Does nothing when the filter matches no tracks.
        if (highlightedTracks.isEmpty()) { return }
        val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.my_dialog)

        builder.setTitle(getString(R.string.d_selectOption))
        builder.setItems(menu) { dialog, which ->
            // without the export entry the remaining options are shifted by one
            val pos = if (mainActivity.getAppMode() == "SPM") { which } else { which + 1 }
            when (pos) {
                0 -> exportTracks()
                // Adds every listed track to the map, then zooms to fit them all.
                1 -> {
                    for (track in highlightedTracks) {
                        mainActivity.mapView.tracks.add(track)
                    }
                    GeoUtils.zoomToTrack(
                        highlightedTracks,
                        mainActivity
                    )
                    mainActivity.mapView.recompute(zoom = false)
                }
                2 -> { showDeleteDialog(highlightedTracks) }
            }
            // The sheet is collapsed after any choice so the map is visible.
            mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.setOnShowListener {
            // The third row, which holds the delete entry in the three-entry menu, is colored red
            // once the list exists, which is only after the dialog is shown.
            val thirdRow = (dialog.listView?.getChildAt(2) as? TextView)
            thirdRow?.setTextColor(ContextCompat.getColor(mainActivity, R.color.red))
        }
        dialog.show()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)

        // Runs after layout so that findViewByPosition can return a laid-out row whose top offset
        // is known.
        listView.post {
            if (scrollPosition != -1) {
                val layoutManager = listView.layoutManager
                val itemView = layoutManager?.findViewByPosition(scrollPosition)
                itemView?.let {
                    // The nested scroll view is scrolled to the row's top edge, minus the list's
                    // top padding.
                    val scrollY = it.top - listView.paddingTop
                    nestedScrollView.smoothScrollTo(0, scrollY)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Throws if the host activity is not a MapActivity.
        mainActivity = activity as MapActivity

        val view: View = inflater.inflate(R.layout.track_list, container, false)
        val title = view.findViewById<TextView>(R.id.title)
        val leftButton = view.findViewById<Button>(R.id.leftButton)
        val rightButton = view.findViewById<Button>(R.id.rightButton)
        val searchButton = view.findViewById<Button>(R.id.searchButton)

        leftButton.text = getString(R.string.d_selectOption)
        leftButton.visibility = View.VISIBLE
        searchButton.visibility = View.GONE
        rightButton.visibility = View.GONE
        rightButton.text = mainActivity.getString(R.string.btnDelete)

        nestedScrollView = view.findViewById(R.id.scrollView)
        title.text = requireContext().getString(R.string.title_tracklist)

        // Any route start or goal is cleared on entry, and the map is recomputed only when one of
        // them was set.
        if ((mainActivity.mapView.goals != null) || (mainActivity.mapView.start != null)) {
            mainActivity.mapView.goals = null
            mainActivity.mapView.start = null
            mainActivity.mapView.recompute(zoom = false)
        }

        // Retrieve RecyclerView
        listView = view.findViewById(R.id.recyclerView)

        // Get tracks and set up adapter
        trackList = mainActivity.mapDAO.tracks
        // Both lists start with every track, so the list is unfiltered until the user types.
        allTracks = mainActivity.mapDAO.tracks
        listView.adapter = TrackAdapter()
        listView.layoutManager = LinearLayoutManager(mainActivity).apply {
            orientation = RecyclerView.VERTICAL
        }
        listView.setNestedScrollingEnabled(true)

        // match the height of the slide layout to the map view
        val menuLayout = view.findViewById<LinearLayout>(R.id.slide_layout)
        val menuLayoutParams = menuLayout.layoutParams
        // The sheet content takes the map view's current height.
        menuLayoutParams.height = mainActivity.mapView.height

        // hide the keyboard on touches outside the list
        val touchLayout = view.findViewById<LinearLayout>(R.id.lnr_elevation)

        val imm = mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Both touch listeners consume every event, returning true, and hide the keyboard on any
        // action other than the first touch-down.
        view.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)
            }
            true
        }

        touchLayout.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)
            }
            true
        }

        // hide keyboard while the list is scrolled
        listView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)
                }
            }
        })

        // Find the already selected track in the list
        if (mainActivity.mapView.tracks.isNotEmpty()) {
            try {
                // Looks up the list entry with the same id as the first map track; the lookup is
                // wrapped so that a failure is only logged.
                targetTrack = trackList.find { it.id == mainActivity.mapView.tracks[0].id }
            } catch (e: Exception) {
                Log.e("TAG", "Error finding target track", e)
            }
        }

        // Rows can only be swiped left or right; dragging to reorder is turned off because onMove
        // always returns false.
        val simpleCallback: ItemTouchHelper.SimpleCallback = object : ItemTouchHelper.SimpleCallback(
            0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                if (direction == ItemTouchHelper.LEFT) {
                    val alertDialog = AlertDialog.Builder(requireContext(), R.style.my_dialog).create()
                    alertDialog.setTitle(getString(R.string.d_delTitle))
                    // The dialog shows the swiped track's name and reads the row position again in
                    // each callback.
                    alertDialog.setMessage(trackList[viewHolder.adapterPosition].name)
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.d_btnCancel)) { _, _ ->
                        deleteTrack(trackList[viewHolder.adapterPosition])
                        allTracks = mainActivity.mapDAO.tracks
                        trackList = allTracks.filter { it.name
                            .lowercase(Locale.ROOT)
                            .contains(searchText.toString().lowercase(Locale.ROOT))
                        }
                        listView.adapter!!.notifyDataSetChanged()
                        mainActivity.mapView.recompute(zoom = false)
                    }
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.btnBack)) { dialog, _ ->
                        dialog.cancel()
                        // Cancelling by button or by tapping outside notifies the adapter, which
                        // redraws the swiped row back in its place.
                        listView.adapter!!.notifyDataSetChanged()
                    }
                    alertDialog.setOnCancelListener {
                        listView.adapter!!.notifyDataSetChanged()
                    }
                    alertDialog.setCanceledOnTouchOutside(true)
                    alertDialog.show()
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED)
                }
                if (direction == ItemTouchHelper.RIGHT) {
                    // A right swipe exports this one track to the export directory and shares it;
                    // notifyItemChanged then brings the row back, since nothing was removed.
                    val filePath = StoragePaths.getExportDir(mainActivity).toString() + "/" + StoragePaths.sanitizeFileName(trackList[viewHolder.adapterPosition].name) + ".gpx"
                    val file = File(filePath)
                    val f = trackList[viewHolder.adapterPosition].exportGpx(file, mainActivity)
                    f?.let { sysFile ->
                        mainActivity.shareFile(sysFile, requireContext().getString(R.string.share))
                    }
                    listView.adapter!!.notifyItemChanged(viewHolder.adapterPosition)
                }
            }

            // Paints what shows behind the row while it slides; super then draws the row itself,
            // offset by dX.
            override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val item: View = viewHolder.itemView

                val itemHeight: Int = item.bottom - item.top
                val itemWidth: Int = item.right - item.left

                // for delete
                if (dX < 0) {
                    c.drawColor(ContextCompat.getColor(mainActivity, R.color.red))

                    val deleteIcon: Drawable? = AppCompatResources.getDrawable(mainActivity, R.drawable.ic_delete)
                    deleteIcon!!.setTint(Color.parseColor("#FFFFFF"))

                    val iconHalfSize: Int = GeoUtils.dpToPx(15.0f, mainActivity).toInt()
                    val iconCenterX = itemWidth * 7 / 8
                    val halfHeight = itemHeight / 2

                    deleteIcon.setBounds(iconCenterX - iconHalfSize,
                        item.top + halfHeight - iconHalfSize,
                        iconCenterX + iconHalfSize,
                        item.top + halfHeight + iconHalfSize
                    )
                    deleteIcon.draw(c)
                } else if (dX > 0) {
                    val text = getString(R.string.share)
                    val paint = Paint()
                    // The label color follows the night-mode setting so that it stays readable on
                    // the green.
                    val isNight = this@TrackListFragment.requireContext().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                    paint.color = ContextCompat.getColor(this@TrackListFragment.requireContext(), if (isNight) R.color.m3_dynamic_on_primary_container else R.color.white)

                    paint.textSize = GeoUtils.dpToPx(15.0f, mainActivity)
                    val textWidth = paint.measureText(text)
                    val x = itemWidth / 8 - textWidth / 2.0f
                    // The baseline sits half a text size below the row's middle, which roughly
                    // centres the label vertically.
                    val y = item.top + itemHeight / 2 + paint.textSize / 2.0f

                    val backgroundPaint = Paint()
                    backgroundPaint.color = ContextCompat.getColor(requireContext(), R.color.green)
                    c.drawRect(item.left.toFloat(), item.top.toFloat(), item.left + dX, item.bottom.toFloat(), backgroundPaint)
                    c.drawText(text, x, y, paint)
                }
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(listView)

        searchEditText = view.findViewById(R.id.searchEditText)
        // Shared by the watcher and the left button; it is true only while a non-empty query
        // matches at least one track, and only then does the menu offer delete.
        var displayDelete = false
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            @SuppressLint("NotifyDataSetChanged")
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                searchText = s
                // Example: the query "Lake" matches "Big lake loop", because both sides are
                // lowercased with Locale.ROOT before the substring test.
                trackList = allTracks.filter { it.name.lowercase(Locale.ROOT).contains(s.toString().lowercase(Locale.ROOT)) }
                listView.adapter!!.notifyDataSetChanged()
                displayDelete = (s.isNotEmpty() && trackList.isNotEmpty())
            }
        })

        leftButton.setOnClickListener {
            imm.hideSoftInputFromWindow(this@TrackListFragment.view?.windowToken, 0)
            // The menu order must match the pos mapping in showOptionsDialog: export, then show on
            // map, then delete, with export dropped outside SPM mode.
            val menu = if (displayDelete) {
                if (mainActivity.getAppMode() == "SPM") {
                    arrayOf(getString(R.string.export_all_selected), getString(R.string.select_delete), getString(R.string.btnDelete))
                } else {
                    arrayOf(getString(R.string.select_delete), getString(R.string.btnDelete))
                }
            } else {
                if (mainActivity.getAppMode() == "SPM") {
                    arrayOf(getString(R.string.export_all_selected), getString(R.string.select_delete))
                } else {
                    arrayOf(getString(R.string.select_delete))
                }
            }
            // Menu actions apply to the filtered trackList, not to allTracks.
            showOptionsDialog(trackList, menu)
        }

        return view
    }

    /**
     * Binds trackList rows and handles row taps; it is an inner class, so it reads the fragment's
     * current trackList on every call.
     */
    inner class TrackAdapter : RecyclerView.Adapter<TrackAdapter.TrackViewHolder>() {

        private val normalTypeface: Typeface = Typeface.DEFAULT
        private val boldTypeface: Typeface = Typeface.DEFAULT_BOLD

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): TrackViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.track_list_row, viewGroup, false)
            // The tap listener is set once per created view and looks up the row's position when
            // tapped, so recycled views always act on the track now shown in them.
            view.setOnClickListener {
                mainActivity.disableLocation()
                val pos = listView.getChildAdapterPosition(it)
                // The tapped track replaces the first map track, or becomes the first if none is
                // shown.
                if (mainActivity.mapView.tracks.isNotEmpty()) {
                    mainActivity.mapView.tracks[0] = trackList[pos]
                } else {
                    mainActivity.mapView.tracks.add(0, trackList[pos])
                }

                // It only zooms when the track has points to fit.
                if (mainActivity.mapView.tracks[0].trackpoints.size > 0) {
                    val list = listOf(mainActivity.mapView.tracks[0])
                    GeoUtils.zoomToTrack(list, mainActivity)
                }
                // keep only the first track
                mainActivity.mapView.tracks =
                    mainActivity.mapView.tracks.take(1).toMutableList()

                val transaction: FragmentTransaction = mainActivity.supportFragmentManager.beginTransaction()
                // routePlanning stays true while the edit fragment opens and is set back to false
                // on the main thread after 2000 ms.
                mainActivity.routePlanning = true
                transaction.replace(R.id.bottomSheetContent,
                    TrackEditFragment::class.java, null, null)
                transaction.setReorderingAllowed(true)
                // Putting the edit screen on the back stack under "TrackDetail" lets Back return
                // to this list.
                transaction.addToBackStack("TrackDetail")
                transaction.commit()
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                Handler(Looper.getMainLooper()).postDelayed({
                    mainActivity.routePlanning = false
                }, 2000)
            }
            return TrackViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: TrackViewHolder, position: Int) {
            val track = trackList[position]

            viewHolder.nameView.text = track.name

            val startDate: Date = track.startDate

            // A start date at epoch zero is treated as unknown and shows an empty line.
            if (startDate.time != 0L) {
                viewHolder.dateView.text = GeoUtils.formatDate(startDate)
            } else {
                viewHolder.dateView.text = ""
            }

            // if this row's track is the track currently shown on the map: highlight it
            if (mainActivity.mapView.tracks.isNotEmpty() && track.id == mainActivity.mapView.tracks[0].id) {
                viewHolder.iconView.background = ColorDrawable(Color.WHITE)
                viewHolder.nameView.setTypeface(boldTypeface, Typeface.BOLD)
                viewHolder.nameView.setTextColor(Color.WHITE)
                viewHolder.dateView.setTextColor(Color.WHITE)
            } else {
                viewHolder.iconView.background = ColorDrawable(Color.TRANSPARENT)
                viewHolder.nameView.setTypeface(normalTypeface, Typeface.NORMAL)
                viewHolder.nameView.setTextColor(ContextCompat.getColor(mainActivity, R.color.m3_dynamic_on_primary_container))
                viewHolder.dateView.setTextColor(ContextCompat.getColor(mainActivity, R.color.m3_dynamic_on_surface_variant))
            }
        }

        override fun getItemCount(): Int = trackList.size

        /**
         * Looks up the row's name, date and icon views once, when the holder is created, so
         * binding does not search the view tree again.
         */
        inner class TrackViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameView: TextView = view.findViewById(R.id.name_text_view)
            val dateView: TextView = view.findViewById(R.id.second_line_text_view)
            val iconView: ImageView = view.findViewById(R.id.leading_content_icon)
        }
    }
}
