/*
 * A bottom-sheet fragment that lists tile download options around the map center and, when the
 * device reports more than one external files directory, an entry for moving the app's stored data
 * to another directory. onCreateView captures the host MapActivity and the directory list, and the
 * adapter and showStorageChoice read both later, so it must run before either. Row clicks go
 * through SuggestionAdapter.onItemClick: rows 0 to 3 ask to confirm a download with a computed
 * tile count, row 4 starts the activity's map download, and row 5 leads through showStorageChoice
 * to moveDataTo. moveDataTo copies the data on a background IO scope, then switches the stored
 * path, deletes the old copy and restarts the app by scheduling an alarm and killing the process.
 */
package app.map.menu

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.map.data.LazyLogger
import app.map.data.StoragePaths
import com.ralsaria.amma.MainActivity
import com.ralsaria.amma.R
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.TileDownloadController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import kotlin.math.ceil

class StoragePickerFragment : Fragment() {

    /**
     * Filled in onCreateView from getExternalFilesDirs(null), one entry per storage volume;
     * reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var suggestions: Array<File>

    /**
     * getItemCount reads this to decide whether the final move-data row is shown.
     */
    val isMultipleStorage: Boolean get() = multipleStorage

    private lateinit var mainActivity: MapActivity
    private lateinit var listView:  RecyclerView
    private var multipleStorage = false

    /**
     * Coroutines launched here run off the main thread, and every UI step inside them switches to
     * Dispatchers.Main. SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Shows a progress dialog at once, then does the copy, path switch, delete and restart in the
     * background scope. It needs mainActivity to be set, so it must not be called before
     * onCreateView.
     */
    fun moveDataTo(newPath: File) {
        val progressDialog = createProgressDialog(requireContext(), requireContext().getString(R.string.start_moving))
        progressDialog.show()
        scope.launch {
            val oldPathString = StoragePaths.getStoragePath(mainActivity)
            if (oldPathString == null) {
                LazyLogger.logWarning(this) { "Old path missing" }
                return@launch
            }
            val oldPath = File(oldPathString)
            LazyLogger.logInfo(this) { "Start copying" }
            // Existing files at the target are overwritten. Files that fail to copy are logged and
            // skipped, so the copy runs to the end; a file that can't be written stops it.
            var failed = false
            try {
                // The overwrite flag is true. The handler lambda marks failure and returns SKIP so
                // the rest of the tree is still copied. Exceptions raised outside the handler end
                // the copy and land in the catch below.
                oldPath.copyRecursively(newPath, true) { src, _ ->
                    LazyLogger.logInfo(this) { src.absolutePath + " cant be copied" }
                    failed = true
                    OnErrorAction.SKIP
                }
            } catch (e: IOException) {
                failed = true
            }
            // Unless every file was copied, the data stays whole on the old path.
            if (failed) {
                withContext(Dispatchers.Main) {
                    progressDialog.cancel()
                    mainActivity.mapView.showMessageBarText(mainActivity.getString(R.string.move_data_failed), 4000L)
                }
                return@launch
            }
            // The new path is saved only after a complete copy and before the delete, so the old
            // tree is removed only once a full copy is in place and recorded.
            StoragePaths.setStoragePath(mainActivity, newPath.absolutePath)
            LazyLogger.logInfo(this) { "Finished to copy, now deleting" }
            oldPath.deleteRecursively()
            LazyLogger.logInfo(this) { "Finished deleting" }

            delay(1000)
            withContext(Dispatchers.Main) {
                progressDialog.cancel()
                // Restart the app shortly after the process is killed
                val mStartActivity = Intent(mainActivity, MainActivity::class.java)
                val mPendingIntentId = 0
                // From Android 12 (S) a PendingIntent must declare its mutability, hence
                // FLAG_IMMUTABLE there. FLAG_CANCEL_CURRENT replaces any earlier intent with the
                // same request code 0.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT
                val mPendingIntent =
                    PendingIntent.getActivity(mainActivity.baseContext, mPendingIntentId, mStartActivity, flags)
                val mgr = mainActivity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The RTC alarm fires one second of wall-clock time later and does not wake a
                // sleeping device. Killing the process right after means MainActivity starts again
                // in a new process.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent)
                Process.killProcess(Process.myPid())
            }
        }
    }


    /**
     * Builds a non-cancelable platform AlertDialog holding an indeterminate spinner beside the
     * message. Back and outside taps cannot close it, so the caller must cancel it on every path
     * that ends the work.
     */
    fun createProgressDialog(context: Context, message: String): AlertDialog {
        // Create a LinearLayout to hold the progress bar and text
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.setPadding(30, 30, 30, 30)
        layout.gravity = Gravity.CENTER

        // Create layout params for the layout
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        layout.layoutParams = layoutParams

        // Create a ProgressBar
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, 30, 0)
        // The same WRAP_CONTENT/CENTER params object is shared by the container and the spinner.
        progressBar.layoutParams = layoutParams

        // Create a TextView
        val textParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textParams.gravity = Gravity.CENTER
        val messageView = TextView(context)
        messageView.text = message
        messageView.setTextColor(Color.parseColor("#000000"))
        messageView.textSize = 20f
        messageView.layoutParams = textParams

        // Add the ProgressBar and TextView to the layout
        layout.addView(progressBar)
        layout.addView(messageView)

        // Set the layout to the dialog
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(layout)

        val dialog = alertDialogBuilder.create()
        // Sizing the window to WRAP_CONTENT shrinks the dialog to the spinner and text instead of
        // the default width.
        if (dialog.window != null) {
            // Adjust the size of the dialog window based on the layout's size
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Expands the host's bottom sheet as soon as this fragment's view exists, so the list is
        // fully visible.
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * Offers to move the data to a storage location
     * other than the current one
     */
    fun showStorageChoice() {
        // The !! throws a NullPointerException if no storage path has been stored yet.
        val path = StoragePaths.getStoragePath(mainActivity)!!
        LazyLogger.logInfo(this) { "Path now: $path" }
        var newPath: File? = null
        // Picks the last suggestion whose absolute path is not part of the current path. For
        // example, with a current path of "/storage/emulated/0/Android/data/pkg/files" and
        // suggestions [that path, "/storage/XXXX-XXXX/Android/data/pkg/files"], the second is
        // chosen. If every suggestion matches, no dialog is shown.
        suggestions.forEach {
            LazyLogger.logInfo(this) { "Suggestion: " + it.absolutePath }
            if (!path.contains(it.absolutePath)) {
                newPath = it
            }
        }
        LazyLogger.logInfo(this) { "New path: $newPath" }
        val target = newPath
        if (target != null) {
            // Shortens the path into a label. "/storage/emulated/0/Android/data/<pkg>/files"
            // becomes "emulated/0 (internal)", and any path without "emulated" gets " (SD-Card)".
            var newLabel = target.absolutePath
            newLabel = newLabel.replace("/storage/", "")
            newLabel = newLabel.replace("/Android/data/${mainActivity.packageName}/files", "")
            newLabel += if (newLabel.contains("emulated")) " (internal)" else " (SD-Card)"

            val builder: AppCompatAlertDialog.Builder = AppCompatAlertDialog.Builder(requireContext())
            builder.setTitle(R.string.move_data)
            builder.setMessage(getString(R.string.move_data_to_other_place_question_new_place, newLabel))
            builder.setCancelable(true)
            builder.setPositiveButton(R.string.start_moving) { dialog, id ->
                confirmMove(target, dialog, id)
            }
            builder.setNegativeButton(getString(R.string.cancel), { dialog, id -> cancelDialog(dialog, id) })
            val dialog: AppCompatAlertDialog = builder.create()
            dialog.show()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, state: Bundle?): View {

        // Throws ClassCastException unless the host activity is a MapActivity. Every later use of
        // mainActivity relies on this assignment.
        mainActivity = activity as MapActivity

        val view = inflater.inflate(R.layout.fragment_storage_picker, parent, false);

        val nameText = view.findViewById<TextView>(R.id.fragmentName)
        nameText.text = requireContext().getString(R.string.storage_name)

        val linearLayoutManager = LinearLayoutManager(mainActivity)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        listView = view.findViewById(R.id.listview)

        suggestions = mainActivity.getExternalFilesDirs(null)
        // This is set before the adapter is attached because getItemCount reads it when the list
        // first lays out.
        multipleStorage = suggestions.size > 1
        listView.adapter = SuggestionAdapter()

        listView.layoutManager = linearLayoutManager

        return view
    }

    private fun confirmMove(target: File, dialog: DialogInterface, id: Int) {
        moveDataTo(target)
    }
    private fun cancelDialog(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
    /**
     * Six fixed rows. labels and icons are parallel lists indexed by adapter position, and row 5
     * is the move-data entry.
     */
    inner class SuggestionAdapter : RecyclerView.Adapter<SuggestionAdapter.SuggestionViewHolder>() {

        private var labels = listOf(
            R.string.download_tiles_2k,
            R.string.download_tiles_4k,
            R.string.download_tiles_8k,
            R.string.download_tiles_32k,
            R.string.download_tiles,
            R.string.move_data
        )

        private var icons = listOf(
            R.drawable.ic_known_item_2,
            R.drawable.ic_known_item_2,
            R.drawable.ic_known_item_2,
            R.drawable.ic_known_item_2,
            R.drawable.ic_known_item_2,
            R.drawable.ic_storage
        )

        /**
         * Row i of the first four rows downloads around the center using distances[i] as the
         * distance passed to tilesForDistance and downloadAround.
         */
        private val distances = listOf(5000, 10000, 20000, 50000)

        inner class SuggestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.viewIcon)
            val label: TextView = view.findViewById(R.id.viewText)
            private val button: ImageButton = view.findViewById(R.id.viewImage)

            init {
                button.visibility = View.GONE
            }
        }

        private fun onItemClick(outer: StoragePickerFragment, inner: SuggestionAdapter, view: View) {
            // The position is resolved at click time rather than at bind time, so recycled row
            // views still map to the row they currently show.
            val idx = outer.listView.getChildAdapterPosition(view)
            if (idx < distances.size) {
                val distance = distances[idx]
                val tileCount = inner.tilesForDistance(distance)
                val builder = AlertDialog.Builder(outer.requireContext())
                val mapView: MapView = outer.mainActivity.mapView
                builder.setTitle(mapView.level.getLevelString())
                builder.setMessage(outer.getString(R.string.confirm_download_2, tileCount))
                // On OK, tiles are downloaded around the current map center with the same distance
                // used for the count shown, and then the dialog and the fragment are closed
                // through handleBackPress.
                builder.setPositiveButton(R.string.ok) { dialog, id ->
                    val mapViewRef: MapView = outer.mainActivity.mapView
                    val downloader = TileDownloadController(mapViewRef)
                    downloader.downloadAround(outer.mainActivity.mapView.center, distance)
                    dialog.cancel()
                    outer.mainActivity.handleBackPress()
                }
                builder.setNegativeButton(R.string.cancel, { dialog, id -> dismissDialog(dialog, id) })
                builder.show()
            } else if (idx == 4) {
                outer.mainActivity.startMapDownload()
            } else if (idx == 5) {
                outer.showStorageChoice()
            }

        }

        private fun dismissDialog(dialog: DialogInterface, id: Int) {
            dialog.cancel()
        }


        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): SuggestionViewHolder {
            val rowView =
                LayoutInflater.from(viewGroup.context).inflate(R.layout.listview_item, viewGroup, false)
            // The listener is attached once per created view, not per bind. It forwards to
            // onItemClick, which looks up the position itself.
            rowView.setOnClickListener { view ->
                onItemClick(this@StoragePickerFragment, this@SuggestionAdapter, view)
            }
            return SuggestionViewHolder(rowView)
        }

        override fun getItemCount(): Int {
            // With a single storage volume the last label, move_data, is dropped, leaving five
            // rows.
            return if (isMultipleStorage) labels.size else labels.size - 1
        }

        override fun onBindViewHolder(viewHolder: SuggestionViewHolder, idx: Int) {

            viewHolder.icon.setImageDrawable(
                ContextCompat.getDrawable(requireContext(), icons[idx])
            )
            viewHolder.label.text = requireContext().getString(labels[idx])
            // The first four labels are format strings that take the level string, so they replace
            // the plain text set on the previous line.
            if (idx <= 3) {
                viewHolder.label.text = requireContext().getString(labels[idx], mainActivity.mapView.level.getLevelString())
            }
        }
        /**
         * Calculate the number of tiles needed to cover a square
         * reaching <distance> meters from the center in every direction
         */
        fun tilesForDistance(distance: Int): Int {
            // Side length in tiles is ceil(distance / tileMeters) * 2, and the result is its
            // square. For example, distance 5000 with tileMeters 3000 gives ceil(1.67) = 2, then 4
            // per side, then 16 tiles. With tileMeters 1000 it gives 10 per side and 100 tiles.
            val tiles = ceil(distance.toFloat() / mainActivity.mapView.level.tileMeters).toInt() * 2
            return tiles * tiles
        }
    }

}
