/*
 * Lists saved waypoints in a bottom-sheet panel of the map activity, filters them by a search
 * field, and lets the user open, export, share, hide, show or delete them. onCreateView wires
 * everything: it loads the full store from the activity's mapDAO into allWaypoints and the shown
 * list into waypoints, which WaypointAdapter reads by position. Typing in the search field
 * rebuilds waypoints from allWaypoints and refreshes the adapter. Swipes and the options dialog
 * change the store through mapDAO and then call reloadPois and mapView.recompute so the map
 * matches. mainActivity is assigned at the start of onCreateView, so every other member relies on
 * the view having been created first.
 */
package app.map.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gpx.Waypoint
import app.map.data.R.string as AppStrings
import app.map.data.R.color as ColorIds
import app.map.data.R.drawable as DrawableIds
import app.map.data.R.layout as LayoutRes
import app.map.data.R.id as ViewIds
import app.map.data.StoragePaths
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.util.Date
import java.util.Locale

/**
 * Fragment shown inside the activity's bottom sheet; it must be attached to a MapActivity, since
 * onCreateView casts its activity to that type.
 */
public class WaypointFragment2 : Fragment() {
    /**
     * Set at the start of onCreateView; any member that runs before that would fail on the
     * uninitialized property.
     */
    private lateinit var mainActivity: MapActivity
    /**
     * Raw text of the search field, kept so a swipe delete can run the same filter again after
     * reloading the store.
     */
    private var searchText: CharSequence = ""
    /**
     * Filtered list that the adapter shows and that swipe and click positions index into; it is
     * replaced, not mutated, on each search.
     */
    lateinit var waypoints: List<Waypoint>
    /**
     * Full list from mapDAO, the source every filter pass reads from; reloaded after deletes.
     */
    lateinit var allWaypoints: List<Waypoint>
    private lateinit var searchEditText: EditText
    private lateinit var listView: RecyclerView
    /**
     * Deletes a single waypoint. For a pointId of -1 only the map's tracks are cleared and nothing
     * is removed from mapDAO; otherwise the row is deleted, tracks cleared, POIs reloaded and the
     * map recomputed without an immediate redraw. Neither list field is touched here; the swipe
     * handler refreshes them itself.
     */
    private fun deleteWaypoint(waypoint: Waypoint) {
        if (waypoint.pointId == -1) {
            mainActivity.mapView.tracks.clear()

        } else {
            mainActivity.mapDAO.deleteWaypoint(waypoint)
            mainActivity.mapView.tracks.clear()
            mainActivity.reloadPois()
            mainActivity.mapView.recompute(redraw = false)
        }
    }
    /**
     * Asks before deleting every waypoint in the current filtered list, not a single selected one;
     * the message is the count followed by the localized text, e.g. "3 " plus deleteMessage.
     */
    private fun showDeleteConfirmation() {
        val alertDialog = AlertDialog.Builder(requireContext(), app.map.data.ThemeIds.themeDialog).create()

        alertDialog.setTitle(getString(AppStrings.deleteTitle))
        alertDialog.setMessage("${waypoints.size} ${getString(AppStrings.deleteMessage)}")
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            getString(AppStrings.deleteConfirm),
            DialogInterface.OnClickListener { _, _ ->

                waypoints.forEach{waypoint->
                    if ((!mainActivity.mapView.tracks.isEmpty())&&(mainActivity.mapView.tracks.get(
                            0
                        ).getId()==waypoint.pointId)) mainActivity.mapView.tracks.clear()
                    mainActivity.mapDAO.deleteWaypoint(waypoint)

                }
                // Reloading the full list and then clearing the search field makes the TextWatcher
                // run with an empty query, which rebuilds waypoints from the fresh allWaypoints
                // and notifies the adapter.
                allWaypoints = mainActivity.mapDAO.getWaypoints()
                searchEditText.setText("")
                mainActivity.reloadPois()
                mainActivity.mapView.recompute(redraw = false)

            }
        )
        alertDialog.setButton(
            AlertDialog.BUTTON_NEUTRAL,
            getString(AppStrings.cancel),
            DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() }
        )
        alertDialog.show()

        // getButton returns the button only after show has built the dialog, so the red color is
        // set here, after show.
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED)
        val inputManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard, which may still be open from the search field.
        inputManager.hideSoftInputFromWindow(listView.getWindowToken(), 0)

    }
    /**
     * Shows the actions for the given list; optionsText comes from the options button and has one
     * to four entries, and the tapped index is mapped to an action number below. An empty list
     * shows nothing.
     */
    private fun showOptionsDialog(highlightedWaypoints:List<Waypoint>,optionsText: Array<String>) {
        if (highlightedWaypoints.isEmpty()) return
        val builder = AlertDialog.Builder(context,app.map.data.ThemeIds.themeDialog)
        builder.setTitle(getString(AppStrings.options))
        builder.setItems(
            optionsText,
            DialogInterface.OnClickListener { _, which ->
                // with only two options the second one is delete
                val action = if (optionsText.size == 2 && which == 1) 3 else which
                when (action) {
                    0 -> {
                        // Export writes the whole filtered list to one file in the export
                        // directory, named from the sanitized "Waypoints" plus .gpx;
                        // FileOutputStream without append overwrites an earlier export of that
                        // name.
                        val folderPath = (StoragePaths.getExportDir(mainActivity)
                                .toString() + "/" + StoragePaths.sanitizeFileName("Waypoints") + ".gpx")
                        val f= File(folderPath)
                            try {
                                val fos = FileOutputStream(f)
                                // use closes the writer, and with it the stream, when the block
                                // ends or throws.
                                OutputStreamWriter(fos, "UTF-8").use { out ->

                                    // header
                                    val creator = getString(AppStrings.appName).lowercase(
                                        Locale.ROOT).replace(" ", "")
                                    out.append("""<?xml version="1.0" encoding="UTF-8" standalone="yes" ?>""" + "\n")
                                    out.append("""<gpx xmlns="http://www.topografix.com/GPX/1/1" creator="$creator" version="1.1" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xsi:schemaLocation="http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd">""" + "\n")
                                    // Each waypoint writes its own element between the opening and
                                    // closing gpx tags.
                                    waypoints.forEach { it.writeWaypoint(out) }
                                    out.append("</gpx>" + "\n")
                                    out.flush()
                                }


                               // Shares only when the file exists; an IOException skips the share
                               // and is only printed.
                               if (f.exists()) mainActivity.shareFile(
                                   f,
                                   requireContext().getString(AppStrings.share)
                               )

                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                    }
                    1 -> {
                        highlightedWaypoints.forEach {
                            // Each waypoint is read back from mapDAO by pointId and that stored
                            // copy is flagged and updated, so other fields follow the store rather
                            // than the list entry.
                            var stored=mainActivity.mapDAO.getWaypoint(it.pointId)
                            stored.isHidden=true
                            mainActivity.mapDAO.updateWaypoint(stored)
                        }
                        // POIs are reloaded so the change in hidden state shows on the map.
                        mainActivity.reloadPois()
                        mainActivity.mapView.recompute(redraw = false)
                    }
                    2 -> {
                        highlightedWaypoints.forEach {
                            var stored=mainActivity.mapDAO.getWaypoint(it.pointId)
                            stored.isHidden=false
                            mainActivity.mapDAO.updateWaypoint(stored)
                        }
                        mainActivity.reloadPois()
                        mainActivity.mapView.recompute(redraw = false)
                    }
                    // Delete only opens the confirmation; nothing is removed until its confirm
                    // button is pressed.
                    3 -> showDeleteConfirmation() //delete
                }
                // Runs after every option, so the bottom sheet collapses even while the delete
                // confirmation is still open.
                mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED)
            })
        builder.setNegativeButton(
            "Cancel"
        ) { dialog: DialogInterface, which: Int -> dialog.dismiss() }

        // Show the dialog
        val dialog=builder.create()
        // Rows of the dialog list exist only once it is shown; the fourth row, present when four
        // options are given, gets the delete color.
        dialog.setOnShowListener{
            val listView=dialog.listView
            (listView?.getChildAt(3) as? TextView)?.setTextColor(ContextCompat.getColor(mainActivity,ColorIds.deleteColor))
        }
        dialog.show()
    }


    /**
     * Expands the bottom sheet each time this view is created, so the list is shown at full
     * height.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)

    }



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Attaching this fragment to any other activity type throws here.
        mainActivity = (activity as MapActivity)
        // Inflate the layout for this fragment
        val v = inflater.inflate(
            LayoutRes.waypointList,
            container,
            false
        )
        val textView = v.findViewById<TextView>(ViewIds.titleText)
        textView.text = requireContext().getString(AppStrings.waypointsTitle)
        listView = v.findViewById(ViewIds.listView)

        // Both lists start from the full store, so the panel opens unfiltered.
        allWaypoints = mainActivity.mapDAO.getWaypoints()
        waypoints = mainActivity.mapDAO.getWaypoints()
        listView.setAdapter(WaypointAdapter())
        val llm = LinearLayoutManager(mainActivity)
        llm.orientation = LinearLayoutManager.VERTICAL
        listView.setLayoutManager(llm)
        val containerLayout = v.findViewById(ViewIds.contentLayout) as LinearLayout
        val layoutParams = containerLayout.layoutParams
        // The content height follows the map view's current height; before the map is laid out
        // getHeight returns 0.
        layoutParams.height = mainActivity.mapView.getHeight()

        val touchLayout=v.findViewById(ViewIds.touchLayout) as LinearLayout

        val imm =
            mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Both touch listeners hide the keyboard on any action other than ACTION_DOWN, such as a
        // move or release, and return true so the touch is consumed here.
        v.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(this.view?.getWindowToken(), 0)
            }
            true
        }
        touchLayout.setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) {
                imm.hideSoftInputFromWindow(this.view?.getWindowToken(), 0)
            }
            true
        }
        // Hides the keyboard as soon as the list starts scrolling.
        listView.addOnScrollListener(WaypointScrollListener(imm,this))
        // Swipes only, no drag reordering: onMove returns false and both horizontal directions are
        // enabled. A left swipe asks to delete the row, a right swipe exports and shares it.
        val trailItemCallback: ItemTouchHelper.SimpleCallback =
            object : ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
            ) {
                override fun onMove(
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    target: RecyclerView.ViewHolder
                ): Boolean {
                    return false
                }

                override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                    // A swiped row stays off screen until the adapter is notified, so every exit
                    // of this dialog (confirm, cancel button, back or outside touch) ends in a
                    // notify call that binds the rows again.
                    if (direction == ItemTouchHelper.LEFT) {
                        val alertDialog = AlertDialog.Builder(
                            requireContext(),
                            app.map.data.ThemeIds.themeDialog
                        ).create()
                        alertDialog.setTitle(getString(AppStrings.deleteTitle))
                        // The adapter position is read again inside each callback and indexes the
                        // current filtered list.
                        alertDialog.setMessage(waypoints.get(viewHolder.getAdapterPosition()).name)
                        alertDialog.setButton(
                            AlertDialog.BUTTON_NEGATIVE,
                            getString(AppStrings.deleteConfirm)
                        ) { dialog, which ->

                                deleteWaypoint(waypoints.get(viewHolder.getAdapterPosition()))

                            // After the delete, the list is rebuilt from the store using the saved
                            // query, matched as the search field matches it.
                            allWaypoints = mainActivity.mapDAO.getWaypoints()
                            val current: MutableList<Waypoint> = ArrayList()

                            for (w in allWaypoints) {
                                // Removing the letter, mark, number, punctuation, separator and
                                // other categories leaves only symbol characters, so a query like
                                // "a+b" is matched against descriptions and a plain word like
                                // "lake" against names, both lowercased with Locale.ROOT.
                                val titleStr = (if (Regex("[\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{C}]").replace(searchText, "").isNotEmpty()) w.description else w.name).lowercase(Locale.ROOT)
                                val s = searchText.toString().lowercase(Locale.ROOT)
                                if (titleStr.contains(s)) current.add(w)
                            }
                            waypoints = current
                            this@WaypointFragment2.listView.getAdapter()!!.notifyDataSetChanged()
                            mainActivity.mapView.recompute(redraw = false)
                        }
                        alertDialog.setButton(
                            AlertDialog.BUTTON_NEUTRAL,
                            getString(AppStrings.cancel)
                        ) { dialog, which ->
                            dialog.cancel()
                            this@WaypointFragment2.listView.getAdapter()!!.notifyDataSetChanged()
                        }
                        alertDialog.setOnCancelListener(
                            object : DialogInterface.OnCancelListener {
                                override fun onCancel(dialog: DialogInterface) {
                                    this@WaypointFragment2.listView.getAdapter()!!
                                        .notifyDataSetChanged()
                                }
                            })
                        // A touch outside cancels the dialog, which runs the cancel listener and
                        // puts the swiped row back.
                        alertDialog.setCanceledOnTouchOutside(true)
                        alertDialog.show()

                        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED)


                    }
                    // A right swipe writes only this waypoint to a file named after its sanitized
                    // name; the result of exportToFile is shared only when it is not null.
                    if (direction == ItemTouchHelper.RIGHT) {
                        val folderPath = (StoragePaths.getExportDir(mainActivity)
                            .toString() + "/" + StoragePaths.sanitizeFileName(
                            waypoints.get(viewHolder.getAdapterPosition()).name
                        ) + ".gpx")
                        val f = File(folderPath)
                        val w = (waypoints.get(viewHolder.getAdapterPosition()))
                        val exported = w.exportToFile(f, mainActivity)
                        if (exported != null) mainActivity.shareFile(
                            exported,
                            requireContext().getString(AppStrings.share)
                        )
                        // Rebinding the row moves it back into place after the swipe.
                        this@WaypointFragment2.listView.getAdapter()!!
                            .notifyItemChanged(viewHolder.getAdapterPosition())
                    }
                }

                // Draws the swipe background under the moving row before the default drawing
                // shifts the row by dX.
                override fun onChildDraw(
                    c: Canvas,
                    recyclerView: RecyclerView,
                    viewHolder: RecyclerView.ViewHolder,
                    dX: Float,
                    dY: Float,
                    actionState: Int,
                    isCurrentlyActive: Boolean
                ) {
                    val itemView: View = viewHolder.itemView
                    // Half the row's height, used as the offset from the row's top to its vertical
                    // center.
                    val iconMarginVertical: Int = (itemView.getBottom()
                            - itemView.getTop()) / 2
                    // One eighth of the row's width; the share label is centered at this x.
                    // Example: an 800 px row gives 100.
                    val iconWidth = (itemView.getRight() - itemView.getLeft()) / 8
                    // Left swipe: the canvas is filled with the delete color and a white delete
                    // icon is drawn in a square of 2 × size pixels centered at 7/8 of the row
                    // width and at the row's vertical center. Example: width 800 and size 45 give
                    // horizontal bounds 655 to 745.
                    if (dX < 0) {
                        c.drawColor(ContextCompat.getColor(mainActivity, ColorIds.deleteColor))
                        val drawable: Drawable? = AppCompatResources.getDrawable(
                            mainActivity,
                            DrawableIds.deleteIcon
                        )
                        drawable!!.setTint(Color.parseColor("#FFFFFF"))
                        val size: Int = GeoUtils.dpToPx(15f, mainActivity).toInt()
                        val iconCenterX: Int = (itemView.getRight() - itemView.getLeft()) * 7 / 8 // Calculate the position to center the icon horizontally
                        val iconStartX = iconCenterX - size

                        // Draw the icon at the calculated position
                        drawable.setBounds(
                            iconStartX,
                            itemView.getTop() + iconMarginVertical - size,
                            iconCenterX + size, itemView.getTop() + iconMarginVertical + size
                        )
                        drawable.draw(c)

                    } else if (dX > 0) {
                        val shareMessage = getString(AppStrings.share)

                        val paint = Paint()
                        // The label color follows the night flag in the current uiMode, so it
                        // matches the dark or light theme.
                        val shareColor =
                            if (((requireContext()
                                    .getResources()
                                    .getConfiguration().uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES)
                            ) ColorIds.textNight
                            else ColorIds.textDay
                        paint.setColor(
                            ContextCompat.getColor(
                                requireContext(),
                                shareColor
                            )
                        )
                        paint.textSize = GeoUtils.dpToPx(15f, mainActivity)


                        // Measure the width of the text
                        val textWidth = paint.measureText(shareMessage)


                        // Calculate the starting X position for the text
                        val textStartX: Float

                        // The label is centered on iconWidth: with iconWidth 100 and a 60 px wide
                        // label the text starts at 70.
                        textStartX = (iconWidth).toFloat()


                        // Optionally, you can adjust the y-coordinate of the text if needed
                        val textY: Float = itemView
                            .getTop() + iconMarginVertical + paint.textSize / 2
                        val background = Paint()
                        background.color = ContextCompat.getColor(
                            requireContext(),
                            ColorIds.shareBackground
                        )
                        // The share background covers only the strip from the row's left edge to
                        // left + dX, growing as the row moves right.
                        c.drawRect(
                            itemView.left.toFloat(),
                            itemView.top.toFloat(), itemView.left + dX,
                            itemView.bottom.toFloat(), background
                        )
                        c.drawText(
                            shareMessage,
                            textStartX - textWidth / 2,
                            textY,
                            paint
                        )


                    }
                    // The default call translates the row itself; running it after the background
                    // keeps the row drawn on top.
                    super.onChildDraw(
                        c,
                        recyclerView,
                        viewHolder,
                        dX,
                        dY,
                        actionState,
                        isCurrentlyActive
                    )
                }
            }
        val itemTouchHelper = ItemTouchHelper(trailItemCallback)
        itemTouchHelper.attachToRecyclerView(listView)
        // Edit and apply buttons are hidden, so the options button is the only action in this
        // panel.
        val editButton: Button = v.findViewById(ViewIds.editButton)
        editButton.setVisibility(View.GONE)
        val applyButton = v.findViewById<Button>(ViewIds.applyButton)
        applyButton.setVisibility(View.GONE)
        editButton.setVisibility(View.GONE)
        val preferenceButton = v.findViewById<Button>(ViewIds.optionsButton)
        preferenceButton.setText(getString(AppStrings.options))
        preferenceButton.setVisibility(View.VISIBLE)
        searchEditText = v.findViewById(ViewIds.searchEditText)

        // Set by the search watcher and read by the options button: delete is offered only while a
        // query is typed and it matches at least one waypoint.
        var displayDelete = false
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // The field keeps the raw query for the refilter after a swipe delete; the local
                // val below shadows it and holds only the leftover symbol characters.
                searchText = s
                val searchText = Regex("[\\p{L}\\p{M}\\p{N}\\p{P}\\p{Z}\\p{C}]").replace(s.toString(), "")
                val current: MutableList<Waypoint> = ArrayList()
                // A leftover symbol switches matching from names to descriptions; in both branches
                // the full lowercased query must be a substring. An empty query matches every
                // waypoint, since every string contains "".
                if (searchText.isNotEmpty()) {
                    for (w in allWaypoints) {
                        val titleStr = w.description.lowercase(Locale.ROOT)
                        val searchtxt = s.toString().lowercase(Locale.ROOT)
                        if (titleStr.contains(searchtxt)) current.add(w)
                    }
                } else {
                    for (w in allWaypoints) {
                        val titleStr = w.name.lowercase(Locale.ROOT)
                        val searchtxt = s.toString().lowercase(Locale.ROOT)

                        if (titleStr.contains(searchtxt)) current.add(w)
                    }
                }
                waypoints = current
                listView.getAdapter()!!.notifyDataSetChanged()
                // Computed after waypoints is replaced, so it reflects the new result count.
                displayDelete = s.isNotEmpty()&&!waypoints.isEmpty()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        // Builds the labels in the order showOptionsDialog expects: export first, hide and show
        // only when getAppMode() returns "SPM", delete last when displayDelete is set. The whole
        // filtered list is passed as the target.
        preferenceButton.setOnClickListener {

            val options = if(displayDelete)  {if(mainActivity.getAppMode() == "SPM")
            { arrayOf(
                getString(AppStrings.export),
                getString(AppStrings.hide),
                getString(AppStrings.show),
                getString(AppStrings.delete)
            ) } else {arrayOf<String>(
                getString(AppStrings.export),
                getString(AppStrings.delete)
            )} }
            else  { if(mainActivity.getAppMode() == "SPM")
            { arrayOf(
                getString(AppStrings.export),
                getString(AppStrings.hide),
                getString(AppStrings.show)
            ) } else {arrayOf<String>(
                getString(AppStrings.export),
            )} }

            showOptionsDialog(waypoints,options)



        }
        return v
    }




     /**
      * Reads the fragment's waypoints field directly, so every replacement of that list must be
      * followed by a notify call.
      */
     inner class WaypointAdapter :
        RecyclerView.Adapter<WaypointAdapter.WaypointViewHolder>() {
        /**
         * Shows the name and a date from the timestamp; hidden waypoints use formatTimestamp and
         * append the localized hidden label, others use formatDate.
         */
        private fun bindWaypoint(viewHolder: WaypointAdapter.WaypointViewHolder, position: Int) {


            val p=waypoints[position]
            viewHolder.nameView.text = waypoints[position].name
            val bindDate=Date(p.timestamp)

            val hidden=waypoints[position].isHidden
            viewHolder.dateView.text =(if(hidden) "${GeoUtils.formatTimestamp(Date(waypoints[position].timestamp))} (${getString(AppStrings.hidden)}) " else  "${GeoUtils.formatDate(bindDate)}")

        }

        override fun onBindViewHolder(holder: WaypointViewHolder, position: Int) {
            return bindWaypoint(holder, position)
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): WaypointViewHolder {
            val view = LayoutInflater.from(viewGroup.context)
                .inflate(LayoutRes.waypointListItem, viewGroup, false)

            // Tapping a row calls disableLocation, enables map touch, centers the map on the
            // waypoint and replaces the bottom sheet content with a WaypointFragment for it.
            view.setOnClickListener { v ->
                mainActivity.disableLocation()
                // The position is resolved at click time, not at creation, because holders are
                // reused for other rows.
                val itemPosition = listView.getChildAdapterPosition(v)
                mainActivity.touchEnabled = true
                val waypoint = waypoints[itemPosition]

                mainActivity.mapView.setCenter(
                    waypoint.coor
                )

                val waypointfragment = WaypointFragment();
                waypointfragment.waypoint = waypoint
                val fragmentManager: FragmentManager =
                    mainActivity.supportFragmentManager

                val transaction = fragmentManager.beginTransaction()
                transaction.replace(
                    ViewIds.bottomSheetContent,
                    waypointfragment
                )
                transaction.setReorderingAllowed(true)
                // Added to the back stack, so Back returns from the detail view to this list.
                transaction.addToBackStack("PoiDetail")
                transaction.commit()

                val inputManager = requireContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager
                // Uses the tapped row's window token to close the keyboard.
                inputManager.hideSoftInputFromWindow(view.windowToken, 0)

            }

            return WaypointViewHolder(view)

        }

        /**
         * The count follows the filtered list, not the full store.
         */
        override fun getItemCount(): Int {
            return waypoints.size
        }

        /**
         * Caches the two text views so binding doesn't search the layout each time.
         */
        inner class WaypointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameView: TextView
            val dateView: TextView

            init {
                nameView = view.findViewById(ViewIds.nameText)
                dateView = view.findViewById(ViewIds.dateText)
            }


        }

    }
    /**
     * Hides the keyboard when scrolling starts by drag or fling and leaves it alone when the list
     * comes to rest; fragment.view is read with a safe call, so a destroyed view only passes a
     * null token.
     */
    private class WaypointScrollListener(
        private val inputManager: InputMethodManager,
        private val fragment:WaypointFragment2
    ) : RecyclerView.OnScrollListener() {


        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState != RecyclerView.SCROLL_STATE_IDLE)  {
                inputManager.hideSoftInputFromWindow(fragment.view?.windowToken, 0)
            }
        }
    }
}
