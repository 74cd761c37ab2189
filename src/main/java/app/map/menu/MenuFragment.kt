/*
 * Shows a fixed three-row menu in the hosting MainActivity's bottom sheet. Tapping a row swaps the
 * sheet's content for that row's screen, and tapping its switch flips a setting held on the
 * activity or its map view. The fragment takes the activity in onCreateView, builds the list
 * there, and expands the sheet once the view exists. The adapter keys all behaviour on row
 * position (0 tracks, 1 touch, 2 online map objects), so titles, icons and every when block must
 * keep that order. Switch icons are read back from the activity on each bind, and a toggle rebinds
 * all rows.
 */
package app.map.menu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.replace
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralsaria.amma.MainActivity
import com.ralsaria.amma.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.map.ui.MapObjectsFragment
import app.map.ui.TrackEditFragment
import app.map.ui.TrackListFragment
import app.map.ui.WaypointFragment2

/**
 * Menu listing the track, POI and map-object entries, each with an on/off switch.
 */
class MenuFragment : Fragment() {
    /**
     * Set in onCreateView, which runs before onViewCreated, so it is ready when the sheet is
     * expanded.
     */
    private lateinit var mainActivity: MainActivity
    lateinit var listView: RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The as cast throws ClassCastException if the fragment is hosted by any other activity.
        mainActivity = activity as MainActivity

        val view = inflater.inflate(R.layout.fragment_menu, container, false)

        val textViewTitle = view.findViewById<TextView>(R.id.tvTitle)
        textViewTitle.text = requireContext().getString(R.string.fromMenu)

        val manager = LinearLayoutManager(mainActivity)
        manager.orientation = RecyclerView.VERTICAL

        listView = view.findViewById(R.id.recyclerView)

        listView.adapter = MenuAdapter()
        listView.layoutManager = manager

        return view
    }

    inner class MenuAdapter() : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

        /**
         * Indexed by the same position as icons, and titles.size is the row count, so both lists
         * must keep the same length and order.
         */
        private val titles = listOf(
            R.string.menuopt_onroute, R.string.menuopt_interactive, R.string.menuopt_mapobjects
        )

        private val icons = listOf(
            R.drawable.ic_route, R.drawable.ic_transform, R.drawable.ic_layers
        )

        private fun openRowScreen(view: View) {
            // Looks up the position at click time, so the answer stays right after rows are
            // rebound; a detached view gives NO_POSITION, which falls through to the else branch.
            val pos = listView.getChildAdapterPosition(view)
            var stackLabel = ""

            val transaction = when (pos) {

                0 -> {
                    if (mainActivity.mapView.tracks.isEmpty()) {
                        stackLabel = "TrackList"
                        mainActivity.supportFragmentManager.beginTransaction()
                            .replace<TrackListFragment>(R.id.bottomSheetContent, args = null)
                            .setReorderingAllowed(true)
                    } else {
                        // Centres the map on the first point of the first track only if it has
                        // points, since indexing an empty trackpoints list would throw.
                        if (mainActivity.mapView.tracks[0].trackpoints.size > 0) {
                            mainActivity.mapView.setCenter(mainActivity.mapView.tracks[0].trackpoints[0].coor)
                        }
                        stackLabel = "TrackDetail"
                        mainActivity.supportFragmentManager.beginTransaction()
                            .replace<TrackEditFragment>(R.id.bottomSheetContent, args = null)
                            .setReorderingAllowed(true)
                    }
                }

                1 -> {
                    stackLabel = "PoiList"
                    mainActivity.supportFragmentManager.beginTransaction()
                    .replace<WaypointFragment2>(R.id.bottomSheetContent, args = null)
                    .setReorderingAllowed(true)
                }

                2 -> {
                    // When offline the result is null, so a tap on this row opens nothing.
                    if (mainActivity.isOnline) {
                        stackLabel = "MapObjectSettings"
                        val args = Bundle()
                        args.putString("mapobjectname", getString(R.string.mo_layersnworkspaces))
                        mainActivity.supportFragmentManager.beginTransaction()
                            .replace<MapObjectsFragment>(R.id.bottomSheetContent, args = args)
                            .setReorderingAllowed(true)
                    } else {
                        null
                    }
                }

                else -> {
                    null
                }
            }

            // Each screen goes on the back stack under its label, so Back returns to this menu; a
            // null transaction skips both calls.
            transaction?.addToBackStack(stackLabel)
            transaction?.commit()
        }

        private fun toggleRowSetting(pos: Int, view: View) {
            when (pos) {
                0 -> {
                    // Switching off takes the shown tracks off the map; with none shown it stays off.
                    mainActivity.mapView.tracks.clear()
                }

                1 -> mainActivity.touchEnabled = !mainActivity.touchEnabled
                2 -> mainActivity.isOnline = !mainActivity.isOnline
            }
            // Recomputes the map after any of the three changes, then rebinds every row so the
            // switch icons show the new state.
            mainActivity.mapView.recompute()
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return titles.size
        }

        override fun onBindViewHolder(holder: MenuViewHolder, pos: Int) {
            holder.iconView.setImageDrawable(
                ContextCompat.getDrawable(requireContext(), icons[pos])
            )
            holder.titleView.text = requireContext().getString(titles[pos])

            // For example, with two tracks loaded, row 0 reads as on and gets the checked icon;
            // after clearing them it reads as off.
            val enabled = when (pos) {
                0 -> {
                    !mainActivity.mapView.tracks.isEmpty()
                }
                1 -> mainActivity.touchEnabled
                2 -> mainActivity.isOnline
                else -> {
                    false
                }
            }
            if (enabled) holder.actionButton.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_switch_checked
                )
            )
            else holder.actionButton.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.ic_switch_unchecked
                )
            )

            // Set on every bind, which replaces the listener a recycled holder had for its earlier
            // row.
            holder.actionButton.setOnClickListener {
                toggleRowSetting(pos, it)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.rowview_menu_item, parent, false)
            // Set once per holder, because openRowScreen finds the row from the clicked view
            // rather than from a captured position.
            view.setOnClickListener {
                openRowScreen(it)
            }
            return MenuViewHolder(view)
        }


        inner class MenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val iconView: ImageView = view.findViewById(R.id.menuIconView)
            val titleView: TextView = view.findViewById(R.id.menuItemTitleView)
            val actionButton: ImageButton = view.findViewById(R.id.actionButton)
        }

    }

}
