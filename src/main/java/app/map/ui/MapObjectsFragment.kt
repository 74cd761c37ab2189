/*
 * Shows one named entry of the map view's mapObjectsList as a vertical list of its object types,
 * each row with a visibility toggle. onCreateView looks up the MapObjects and records whether it
 * has POI and area types. The adapter then lists POI types if there are any, else area types, else
 * line types. A non-empty "selection" metadata value replaces that list with its space-separated
 * entries, each mapped to a row of the chosen list and toggling a group of ids at once. Each
 * toggle writes visibility into MapObjects, reapplies and redraws it, and rebinds the row.
 */
package app.map.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.gpx.ProfileManager
import app.map.data.R.string as AppStrings
import app.map.data.R.drawable as DrawableIds
import app.map.data.R.layout as LayoutRes
import app.map.data.LazyLogger
import app.map.data.R.id as ViewIds
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjects

class MapObjectsFragment : Fragment() {

    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView
    private lateinit var mapObjects: MapObjects
    /**
     * Each of these two flags is set false in onCreateView when its type list is empty; together
     * they decide which of the three lists the adapter shows, POIs first.
     */
    private var hasPoints: Boolean = true
    private var hasAreas: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainActivity = activity as MapActivity
        // The argument falls back to the default_map_object_name string, and the key must exist in
        // mapObjectsList or the !! below throws.
        val mapobjectname = this.arguments?.getString("mapobjectname", mainActivity.getString(AppStrings.default_map_object_name))
        mapObjects = mainActivity.mapView.mapObjectsList[mapobjectname]!!
        if (mapObjects.areaTypes.size == 0) {
            hasAreas = false
        }
        if (mapObjects.poiTypes.size == 0) {
            hasPoints = false
        }
        LazyLogger.debug(this) { "MapObjects: " + mapObjects.dbName }
        val rootView = inflater.inflate(LayoutRes.fragment_map_objects, container, false)
        val textView: TextView = rootView.findViewById(ViewIds.title)
        textView.text = mapObjects.getDisplayName()
        val layoutManager = LinearLayoutManager(mainActivity)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        listView = rootView.findViewById(ViewIds.list_view)
        listView.adapter = MapObjectsAdapter()
        listView.layoutManager = layoutManager
        return rootView
    }

    inner class MapObjectsAdapter : RecyclerView.Adapter<MapObjectsAdapter.ItemViewHolder>() {

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Without a selection, the row position indexes the chosen type list directly.
            var mapObjectsPosition = position
            var entry = listOf<String>()
            val selection = mapObjects.metadata.get("selection")?.value ?: ""
            if (selection != "") {
                // Each entry has the form "x-n:ids", where n is a 1-based index into the chosen
                // type list and ids go to applySelection; for "x-2:p-3-7" the row shows index 1,
                // and a click toggles POIs 3 and 7.
                entry = selection.split(" ")[position].split(":")
                mapObjectsPosition = entry[0].split("-")[1].toInt() - 1
            }
            if (hasPoints) {
                val poi = mapObjects.poiTypes[mapObjectsPosition]
                if (poi.icon != null) holder.icon.setImageBitmap(poi.icon!!)
                holder.label.text = poi.name
                // show is captured at bind time; the click handler flips it, and notifyItemChanged
                // rebinds the row so that both the icon and the captured value follow the new
                // state.
                val show = poi.isShow
                holder.button.setImageDrawable(
                    ContextCompat.getDrawable(requireContext(),
                        if (show) DrawableIds.ic_visible else DrawableIds.ic_invisible)
                )
                holder.button.setOnClickListener {
                    if (selection != "") {
                        applySelection(entry[1], !show)
                    } else {
                        mapObjects.setPoiVisible(poi.type, !show)
                    }
                    mapObjects.applyVisibility()
                    mapObjects.refreshView()
                    // isShow is updated before notifyItemChanged so that the rebind reads the new
                    // state.
                    poi.isShow =  !show
                    notifyItemChanged(position)
                }
            } else {
                if (hasAreas) {
                    val area = mapObjects.areaTypes[mapObjectsPosition]
                    if (area.icon != null) holder.icon.setImageBitmap(area.icon)
                    var name = area.name
                    val nameKeySuffix = getString(AppStrings.name_key_suffix)
                    val lineName =
                        "line" + area.type + "_" + nameKeySuffix
                    // A metadata entry "line<type>_<name_key_suffix>" overrides the type's own
                    // name; for type 5 the key is "line5_" followed by that suffix string.
                    if (mapObjects.metadata.get(lineName ) != null) {
                        name = mapObjects.metadata.get(lineName)!!.value
                    }
                    holder.label.text = name
                    val show = area.isShow
                    holder.button.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(),
                            if (show) DrawableIds.ic_visible else DrawableIds.ic_invisible)
                    )
                    holder.button.setOnClickListener {
                        if (selection != "") {
                            applySelection( entry[1], !show)
                        } else {
                            mapObjects.setAreaVisible(area.type, !show)
                        }
                        mapObjects.applyVisibility()
                        mapObjects.refreshView()
                        area.isShow = !show
                        notifyItemChanged(position)
                    }
                } else {
                    // This branch is reached only when both the POI and area lists are empty.
                    val line = mapObjects.lineTypes[mapObjectsPosition]
                    if (line.icon != null) holder.icon.setImageBitmap(line.icon!!)
                    var name = line.name
                    val nameKeySuffix = getString(AppStrings.name_key_suffix)
                    val lineName =
                        "line" + line.type + "_" + nameKeySuffix
                    if (mapObjects.metadata.get(lineName) != null) {
                        name = mapObjects.metadata.get(lineName)!!.value
                    }
                    holder.label.text = name
                    val show = line.isShow
                    holder.button.setImageDrawable(
                        ContextCompat.getDrawable(requireContext(),
                            if (show) DrawableIds.ic_visible else DrawableIds.ic_invisible)
                    )
                    holder.button.setOnClickListener {
                        if (selection != "") {
                            applySelection( entry[1], !show)
                        } else {
                            mapObjects.setLineVisible(line.type, !show)
                        }
                        mapObjects.applyVisibility()
                        mapObjects.refreshView()
                        line.isShow = !show
                        notifyItemChanged(position)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(LayoutRes.test2_item2, parent, false)
            // A click on the row itself only logs, and only at adapter position 2; visibility is
            // changed only through each row's button.
            view.setOnClickListener { v ->
                val pos = listView.getChildAdapterPosition(v)
                if (pos == 2) {
                    LazyLogger.debug(this) { "Pressed 2..." }
                }
            }
            return ItemViewHolder(view)
        }

        /**
         * This count must agree with onBindViewHolder: with a selection it is the number of
         * space-separated entries, otherwise the size of the same list that bind indexes.
         */
        override fun getItemCount(): Int {
            val selection = mapObjects.metadata.get("selection")?.value
            return if (selection != null && selection != "") {
                selection.split(" ").size
            } else if (hasPoints) {
                mapObjects.poiTypes.size
            } else if (hasAreas) {
                mapObjects.areaTypes.size
            } else {
                mapObjects.lineTypes.size
            }
        }

        inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(ViewIds.item_icon)
            val label: TextView = itemView.findViewById(ViewIds.item_label)
            val button: ImageButton = itemView.findViewById(ViewIds.item_button)
        }

        // Entries look like "p-3-7-l-2-a-5": a type letter switches the kind, numbers are ids of that kind.
        private fun applySelection(selectionString: String, show: Boolean) {
            // kind starts as "p", so numbers before any letter are POI ids; any token other than
            // p, l or a must parse as an Int, or toInt throws.
            val eleNums = selectionString.split("-")
            var i = 0
            var kind = "p"
            while (i < eleNums.size) {
                if (eleNums[i] == "p" || eleNums[i] == "l" || eleNums[i] == "a") {
                    kind = eleNums[i]
                } else {
                    when (kind) {
                        "a" -> mapObjects.setAreaVisible(eleNums[i].toInt(), show)
                        "l" -> mapObjects.setLineVisible(eleNums[i].toInt(), show)
                        "p" -> mapObjects.setPoiVisible(eleNums[i].toInt(), show)
                    }
                }
                i++
            }
            // The profile is saved only when the MapObjects' activity is a MapActivity; otherwise
            // the visibility is set but not saved here.
            val activity = mapObjects.activity
            if (activity is MapActivity) {
                ProfileManager.saveCurrentProfile(activity)
            }
        }
    }
}
