/*
 * Provides a search panel over the map: text typed in the search box is either read as a
 * coordinate pair or sent as a name query, and the results are listed; tapping a row centers the
 * map there and closes the panel. On each keystroke, targetPoint and searchLabel are cleared, then
 * applyCoordinateQuery tries to parse the text; if that fails, a name query runs on the
 * single-thread dispatcher and its cursor replaces the old one on the main thread. The fragment
 * and its inner ResultAdapter share cursor, targetPoint and searchLabel, and every adapter method
 * checks targetPoint first, so a coordinate row hides the cursor rows. onCreateView sets
 * mainActivity and listView, which the adapter and the coordinate branches rely on.
 */
package app.map.ui

import android.content.Context
import android.database.Cursor
import android.graphics.PointF
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.map.data.R.string as AppStrings
import app.map.data.R.layout as LayoutRes
import app.map.data.LazyLogger
import app.map.data.R.id as ViewIds

import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED
import com.google.android.material.textfield.TextInputLayout

import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchFragment : Fragment() {

    private lateinit var mainActivity: MapActivity
    private lateinit var listView: RecyclerView
    private lateinit var searchEditText: EditText
    /**
     * Latest name-query result; it is only replaced or closed on the main thread, where the
     * adapter also reads it.
     */
    private var cursor: Cursor? = null
    /**
     * When non-null, the list shows exactly one row, labelled with searchLabel, and a tap moves
     * the map to this point.
     */
    var targetPoint: PointF? = null
    var searchLabel: String? = null
    /**
     * One thread, so name queries run one after another instead of at the same time; it is closed
     * in onDestroy.
     */
    val dispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainActivity = activity as MapActivity
        val view = inflater.inflate(LayoutRes.searchFragment, container, false)

        val rvLayoutManager = LinearLayoutManager(mainActivity)
        rvLayoutManager.orientation = LinearLayoutManager.VERTICAL

        listView = view.findViewById(ViewIds.searchResults)
        listView.adapter = ResultAdapter()
        listView.layoutManager = rvLayoutManager
        // Integer arithmetic: a map height of 1000 gives 1000 / 3 * 2 = 666.
        listView.minimumHeight = mainActivity.mapView.height / 3 * 2
        listView.setHasFixedSize(true)

        CoroutineScope(dispatcher).launch {
            // Fills the list before anything is typed, with the same close-then-swap step as the
            // text watcher.
            val newCursor = mainActivity.nameObjects.queryNames("") // empty string
            withContext(Dispatchers.Main) {
                // The old cursor is closed and replaced in one main-thread step, so the adapter
                // never binds from a closed cursor.
                cursor?.close()
                cursor = newCursor
                listView.adapter!!.notifyDataSetChanged()
            }
        }

        // Show search box
        val searchInputLayout = view.findViewById<TextInputLayout>(ViewIds.searchInputLayout)
        searchInputLayout.visibility = View.VISIBLE

        val searchHint: TextView = view.findViewById(ViewIds.searchHint)
        searchHint.setText(AppStrings.searchHint)

        searchEditText = view.findViewById(ViewIds.searchEditText)

        // requestFocus at the end of onCreateView fires this listener, which opens the keyboard as
        // the panel appears.
        searchEditText.setOnFocusChangeListener { view, hasFocus -> onSearchFocusChanged(view, hasFocus) }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(query: CharSequence?, p1: Int, p2: Int, p3: Int) {

                // Cleared before parsing so a coordinate row from earlier text cannot remain once
                // the text no longer parses; getItemCount depends on targetPoint.
                targetPoint = null
                searchLabel = null

                // Accepted coordinates skip the name query entirely.
                if (applyCoordinateQuery(query.toString())) {
                    return
                }

                CoroutineScope(dispatcher).launch {
                    val newCursor = mainActivity.nameObjects.queryNames(query.toString())
                    withContext(Dispatchers.Main) {
                        cursor?.close()
                        cursor = newCursor
                        listView.adapter!!.notifyDataSetChanged()
                    }
                }
            }
        })

        searchEditText.requestFocus()

        return view
    }

    fun applyCoordinateQuery(query: String): Boolean {

        // Turns decimal commas into dots, after a comma followed by a space has become a
        // separator: "14,5, 48,2" becomes "14.5 48.2".
        val queryNormalized = query.replace(", ", " ").replace(",", ".")
        val queryFiltered = StringBuilder()

        for (char in queryNormalized) {
            // Keep only digits, dots and whitespace
            if (char.isWhitespace() || char.isDigit() || char == '.') {
                queryFiltered.append(char)
            }
        }

        // Splits on single spaces, so two spaces in a row produce an empty item and the size check
        // fails.
        val items = queryFiltered.toString().split(" ")

        val first: Float
        val second: Float

        if (items.size == 2) {
            first = items[0].toFloatOrNull() ?: return false
            second = items[1].toFloatOrNull() ?: return false
            // Minus signs were already dropped by the filter, so this only rejects zeros.
            if (first <= 0f || second <= 0f) return false
        } else {
            return false
        }

        // Levels with a negative south-east y accept the input without a result
        if (this::mainActivity.isInitialized && mainActivity.mapView.level.layerSE.y < 0f) {
            // Returns true with targetPoint still null, so no name query runs and no coordinate
            // row is added; the list keeps its previous rows.
            return true
        }

        when {
            // WGS84
            first > 8f && first < 18f && second > 46f && second < 50f -> {
                // For "14.5 48.2", x = 14.5 and y = 48.2; the label lists the second number first,
                // as "48.200000 14.500000" under the default format.
                targetPoint = PointF(first, second)
                searchLabel = "WGS84:  ${formatCoordinate(second)} ${formatCoordinate(first)}"
            }
            // WGS84, reverse lat/lon
            second > 8f && second < 18f && first > 46f && first < 50f -> {
                // Either order gives the point its x from the number in the (8, 18) range, so
                // "48.2 14.5" yields the same point and label as "14.5 48.2".
                targetPoint = PointF(second, first)
                searchLabel = "WGS84:  ${formatCoordinate(first)} ${formatCoordinate(second)}"
            }
            // UTM
            first < 700000f && second > 5100000f && second < 5500000f -> {
                searchLabel = "UTM:  ${first.toInt()} ${second.toInt()}"
                targetPoint = GeoUtils.toProjectedCoords(PointF(first, second), mainActivity.mapView.projection)
            }
            // UTM, reverse lat/lon
            second < 700000f && first > 5100000f && first < 5500000f -> {
                searchLabel = "UTM:  ${second.toInt()} ${first.toInt()}"
                targetPoint = GeoUtils.toProjectedCoords(PointF(second, first), mainActivity.mapView.projection)
            }
            else -> {
                return false
            }
        }

        // Refreshes the list so getItemCount returns 1 and the label row is bound.
        listView.adapter!!.notifyDataSetChanged()
        return true
    }

    private fun onSearchFocusChanged(view: View, hasFocus: Boolean) {
        if (hasFocus) {
            val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /***********************************************************************/
    /*** RecyclerView Adapter                                            ***/
    /***********************************************************************/

    inner class ResultAdapter : RecyclerView.Adapter<ResultAdapter.ResultViewHolder>() {

        override fun onBindViewHolder(viewHolder: ResultViewHolder, position: Int) {

            if (targetPoint != null) {
                viewHolder.titleView.text = searchLabel
                viewHolder.subtitleView.text = ""
                return
            }

            // A null cursor, before the first query returns, leaves the row unbound.
            val cursor = cursor ?: return
            try {
                cursor.moveToPosition(position)
                viewHolder.titleView.text = cursor.getString(cursor.getColumnIndex("name"))
                // The subtitle comes from parm2, with parm1 appended after "; " when present; any
                // cursor exception is logged and the row keeps its old text.
                var subtitle = cursor.getString(cursor.getColumnIndex("parm2"))
                val designation = cursor.getString(cursor.getColumnIndex("parm1"))
                if (designation != null && designation.isNotEmpty()) {
                    subtitle += "; $designation"
                }
                viewHolder.subtitleView.text = subtitle
            } catch (e: Exception) {
                LazyLogger.error(this) { "Exception while using cursor: ${e.message}" }
            }
        }

        override fun getItemCount(): Int {
            // Zero rows when there is neither a coordinate point nor a cursor yet.
            return if (targetPoint != null) 1 else cursor?.count ?: 0
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ResultViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(LayoutRes.searchResultItem, viewGroup, false)
            view.setOnClickListener { clickedView -> onItemClick(view, clickedView) }
            return ResultViewHolder(view)
        }

        inner class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val titleView: TextView = view.findViewById(ViewIds.title)
            val subtitleView: TextView = view.findViewById(ViewIds.subtitle)
        }

        private fun onItemClick(itemView: View, view: View) {

            // The position is read at click time, so it matches the current cursor even after
            // earlier swaps.
            val position = listView.getChildAdapterPosition(view)

            if (targetPoint != null) {

                // Both steps use the same point: the map is centered on it and it becomes the
                // target marker, then the keyboard is hidden and the panel closed through
                // handleBackPress.
                mainActivity.mapView.setCenter(targetPoint!!)
                mainActivity.mapView.setTargetPos(targetPoint!!)

                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(itemView.windowToken, 0)

                mainActivity.handleBackPress()
                return
            }

            val cursor = cursor ?: return
            cursor.moveToPosition(position)
            // The cursor's lat goes to y and lon goes to x, matching the x/y order used for
            // coordinate rows.
            val y = cursor.getFloat(cursor.getColumnIndex("lat"))
            val x = cursor.getFloat(cursor.getColumnIndex("lon"))
            val point = PointF(x, y)
            mainActivity.mapView.setCenter(point)
            mainActivity.mapView.setTargetPos(point)

            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(itemView.windowToken, 0)
            mainActivity.handleBackPress()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opens the bottom sheet fully each time the search view is created.
        mainActivity.bottomSheetBehavior.state = STATE_EXPANDED
    }

    /**
     * The last query's cursor and the query thread go with the fragment.
     */
    override fun onDestroy() {
        cursor?.close()
        dispatcher.close()
        super.onDestroy()
    }

    private fun formatCoordinate(degreeValue: Float) : String {

        val degreeValueDouble = degreeValue.toDouble()
        // Format code from shared preferences, defaulting to "1"; an unknown code gives "?".
        val coordinateFormat = mainActivity.sharedPreferences.getString(requireContext().getString(AppStrings.coordinateFormatKey), "1")
        // Degrees times 3600: 14.5 becomes 52200 arc seconds; the sign is then dropped.
        var coordinate = degreeValueDouble / 100 * 36 * 10000 // arc seconds
        if (coordinate < 0) coordinate = -coordinate

        var coordinateS: String
        when (coordinateFormat) {
            "1" -> coordinateS = String.format("%6f", coordinate / 3600.0)
            "0" -> {
                val degrees = (coordinate / 3600.0).toInt()
                // For 52200: degrees 14, minutes (52200 - 50400) / 60 = 30, giving "14 30.000".
                coordinateS = String.format("%d %02.3f", degrees, (coordinate - degrees * 3600.0) / 60.0)
            }
            "2" -> {
                val degrees = (coordinate / 3600.0).toInt()
                val dminutes = coordinate - degrees * 3600.0
                val minutes = (dminutes / 60.0).toInt()
                val seconds = dminutes - minutes * 60.0
                // For 52200: degrees 14, dminutes 1800, minutes 30, seconds 0, giving "14 30
                // 0.00".
                coordinateS = String.format("%d %02d %2.2f", degrees, minutes, seconds)
            }
            else -> coordinateS = "?"
        }
        return coordinateS
    }
}
