/*
 * Runs the map screen: it hosts the map view, a bottom-sheet panel whose content fragment is
 * swapped on demand, a drawer menu and a row of configurable action buttons, and it acts as the
 * map view's delegate for taps, selections, centre changes and finished edits. Location and
 * compass modes are cycled by one button, persisted as an enum ordinal, and applied by registering
 * this activity with PlayLocationController and the rotation-vector sensor. Recording, route
 * planning and file imports all work on the track in slot 0 of mapView.tracks, which the panels
 * and onPause treat as the current track. Imports and routing run as coroutines on the IO
 * dispatcher and hop back to the main thread for UI, with pendingImports suppressing per-file
 * feedback while a ZIP or KMZ archive is imported.
 */
package com.ralsaria.mapslibrary

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.ralsaria.mapslibrary.gui.TextArc
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import activityhost.ActivityBinding
import app.map.data.R.string as AppStrings
import app.map.data.R.color as ColorIds
import app.map.data.R.dimen as DimenIds
import app.map.data.R.drawable as DrawableIds
import app.map.data.R.layout as LayoutRes
import app.map.data.PointObjectFull
import app.map.data.RouteObject
import app.map.data.Router
import app.map.data.StoragePaths
import app.map.data.ThemeIds
import app.map.data.R.id as ViewIds
import app.map.data.logDebug
import app.map.data.logInfo
import app.map.data.logWarn
import app.map.ui.HelpFragment
import app.map.ui.InfoSheetFragment
import app.map.ui.MapFragment
import app.map.ui.MapMenuItem
import app.map.ui.MapObjectInfoFragment
import app.map.ui.MeasurementFragment
import app.map.ui.SearchFragment
import app.map.ui.TouchItemAdapter
import app.map.ui.TrackEditFragment
import app.map.ui.WaypointFragment
import app.map.ui.WaypointFragment2
import app.gpx.ProfileManager
import app.gpx.Track
import app.gpx.TrackDatabase
import app.gpx.TrackPoint
import app.gpx.Waypoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import startup.StartupHook
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.math.pow
import kotlin.math.roundToInt
import androidx.appcompat.app.AlertDialog as CompatAlertDialog
import app.gpx.ImageUtils
import app.gpx.TrackImporter
import app.map.data.log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.withContext
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Because the class itself is the CoroutineScope, every bare launch inside it runs on an IO
 * thread, so UI work in such blocks has to go through runOnUiThread or
 * withContext(Dispatchers.Main), as the import and routing code does.
 */
open class MapActivity : AppCompatActivity(), MapView.Delegate, ComponentCallbacks2, PlayLocationController.LocationDelegate, SensorEventListener, CoroutineScope {
    /**
     * Separate from lifecycleScope: jobs started here are not tied to the activity's lifecycle;
     * onCreate uses lifecycleScope only for opening the geo-names layer.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Delegating to scope makes launch, used by importIntent and startRoutePlanning, pick up
     * Dispatchers.IO.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Assigned in onCreate and switched between hidden, collapsed and expanded by the panel flows
     * below; hiding it makes the sheet callback install an empty Fragment.
     */
    lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    lateinit var mapView: MapView
    lateinit var locationButton: ImageButton
    lateinit var sharedPreferences: SharedPreferences
    /**
     * Set from a background coroutine started in onCreate, so for a short time after start it is
     * not initialized and reading it (setpoi button, onTrackEdited) would throw
     * UninitializedPropertyAccessException.
     */
    lateinit var nameObjects: MapObjects
    lateinit var mDrawerLayout: DrawerLayout
    lateinit var navigationView: NavigationView
    private lateinit var sensorManager: SensorManager
    lateinit var outdoorButton: ImageButton
    /**
     * The shared TrackDatabase instance, opened in onCreate before any read; all imports,
     * recordings and new waypoints are stored through it.
     */
    lateinit var mapDAO: TrackDatabase
    lateinit var sheetNameIndex: SheetNameIndex

    /**
     * Flipped on each setOutdoorVisibility(true) call and reported through isOutdoorHidden.
     */
    private var outdoorHidden: Boolean = false
    /**
     * Flipped on each setOutdoorVisibility(false) call; measuring, manual recording and editing
     * each flip it once, and onEditingEnded or onTrackEdited flips it back.
     */
    private var layoutHidden: Boolean = false
    /**
     * Set true by onTrackEdited after an edited track has been stored.
     */
    var trackEdited: Boolean = false
    /**
     * Set when startRoutePlanning launches a routing job and cleared by a 2-second timer, not by
     * the end of that job.
     */
    var routePlanning = false
    /**
     * True from startRecording (or from onStart when the location controller still holds a
     * recording track) until stopRecording; a paused recording keeps this true.
     */
    var recording: Boolean = false
        private set
    /**
     * Only meaningful while recording is true; it picks the resume icon and makes the record
     * button resume instead of asking to stop.
     */
    var recordingPaused: Boolean = false
        private set
    /**
     * Toggled by the navi button; while true, each location fix asks the track in slot 0 for
     * directions.
     */
    var navigationActive = false
    /**
     * Created and attached to mapView on the first getMapController call and reused afterwards.
     */
    private var mapController: MapController? = null
    /**
     * Time of the last skipped emergency trim in onTrimMemory, used to allow at most one skip
     * every 3 seconds.
     */
    private var lastTrimTime: Long = 0
    /**
     * Kept by onNewIntent because the activity's own intent is not replaced; restoreLastKml falls
     * back to it when getIntent() carries no data.
     */
    private var lastIntent: Intent? = null
    @Volatile
    private var pendingImports = 0
    /**
     * Set by openMenuFragment and setFragmentFromMenu.
     */
    private var fragmentFromMenu: Boolean = false
    /**
     * Time of the previous back press that reached the undo branch of handleBackPress; a second
     * one within 3 seconds finishes the activity.
     */
    private var lastBackPress: Long = 0
    private val extraObjects: List<Any> = emptyList()
    /**
     * 3x3 rotation matrix filled from the rotation-vector sensor and reused for every event to
     * avoid allocations.
     */
    private val rotationMatrix = FloatArray(9)
    /**
     * Filled by SensorManager.getOrientation as azimuth, pitch and roll in radians; only index 0,
     * the azimuth, is used as the map heading.
     */
    private val orientationAngles = FloatArray(3)
    /**
     * Restored from preferences in onCreate; change it only through setMapMode so the stored
     * ordinal stays in step.
     */
    private var mapMode = MapMode.OFF
    /**
     * Waypoints from the database, replaced wholesale by reloadPois; getPois hands this list to
     * the map for hit-testing.
     */
    var pois: List<Any> = emptyList()
    private val defaultScale = 200000
    /**
     * x holds longitude and y latitude, the same order onLocation uses when it builds map points.
     */
    private val defaultCenter = PointF(16.37382f, 48.20817f)
    /**
     * Replaced in onCreate by the stored map name; the map view loads mapName plus ".json" as its
     * configuration.
     */
    open var mapName = "BEV"
    /**
     * Lets the first fix after onStart or onStop recenter the map even when the "nomovingmap"
     * preference is set.
     */
    private var firstFix = true
    val stackedFragments: MutableList<MapObjects> = ArrayList()
    /**
     * Filled in a fixed order by setupActionButtons; lookups by name use last, which throws
     * NoSuchElementException if a button of that name was never added.
     */
    val actionButtons: MutableList<MapMenuItem> = ArrayList()
    /**
     * Permission results with this code re-enter startRecording, which then checks the next
     * missing permission.
     */
    private val recordRequestCode = 333
    private var importJob: Job = Job()
    /**
     * Permission results with this code re-enter startLocationTracking.
     */
    private val locationRequestCode = 111
    /**
     * A granted result with this code is passed to onPermissionGranted.
     */
    private val miscRequestCode = 53

    /**
     * Created disabled; onCreate registers and enables it on Android Q and later, and
     * onBackPressed covers the older path, so both reach handleBackPress.
     */
    private val backCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            handleBackPress()
        }
    }

    /**
     * Each assignment is written to preferences at once, including the one onCreate makes while
     * restoring it, so sharedPreferences must be assigned before the first write.
     */
    var touchEnabled = true
        set(value) {
            field = value
            sharedPreferences.edit().putBoolean(getString(AppStrings.prefTouchEnabled), value).apply()
        }

    /**
     * Persisted by ordinal, so reordering or inserting constants changes the meaning of values
     * already stored; onCreate indexes values() with the stored number.
     */
    enum class MapMode {
        OFF,
        LOCATION,
        COMPASS
    }

    /**
     * Advances OFF to LOCATION to COMPASS and back to OFF. COMPASS is always entered from
     * LOCATION, whose location updates and rotation sensor applyMapMode leaves running, so the
     * compass keeps its sensor data.
     */
    private fun cycleMapMode() {
        val nextMode = when (mapMode) {
            MapMode.OFF -> MapMode.LOCATION
            MapMode.LOCATION -> MapMode.COMPASS
            MapMode.COMPASS -> MapMode.OFF
        }
        setMapMode(nextMode)
        updateMapModeIcon()
        applyMapMode()
        onTopBarUpdate()
    }

    /**
     * The drawer is locked closed for gestures in onCreate; this programmatic open is how the menu
     * button still shows it.
     */
    private fun onMenuButtonClick() {
        mDrawerLayout.openDrawer(GravityCompat.START)
        onMenuOpened()
    }

    /**
     * Runs for every sensor event. The azimuth becomes the map heading; in COMPASS mode the map
     * buffer is turned towards minus the heading in degrees, moving a third of the way each event.
     * Example: buffer at 0° and a target of -90° give -29.7°, then -49.6°, approaching the target
     * over successive events.
     */
    private fun updateCompassView() {
        // Adjust heading based on compass
        if (mapView.mapBufferIsReady()) {
            // Heading is updated in every mode while the buffer is ready, so the location icon can
            // show direction even when the map does not rotate.
            mapView.heading = orientationAngles[0]
            if (mapMode == MapMode.COMPASS && mapView.heading != null) {
                val theta = (-(mapView.heading!! / Math.PI * 180.0).toFloat())
                mapView.mapBuffer!!.rotation = interpolate(theta, mapView.mapBuffer!!.rotation, 0.33f)
            }
            mapView.invalidate()
        }

        // The last resumed fragment is treated as the visible panel; a waypoint panel gets the
        // bearing from the map centre and the heading to update its direction display.
        val activeFragment = supportFragmentManager.fragments.lastOrNull { it.isResumed }
        if (activeFragment is WaypointFragment && mapView.heading != null) {
            activeFragment.updateDirection(mapView.center, mapView.heading!!)
        }
    }

    /**
     * Removes the recording track as active location delegate so it stops collecting points, but
     * leaves it as the controller's callback so resumeRecording can register the same track again;
     * recording stays true.
     */
    private fun pauseRecording() {
        recordingPaused = true
        val track = PlayLocationController.getOrCreateInstance().callback
        PlayLocationController.getOrCreateInstance().removeActiveDelegate(track!!)
        updateRecordButton()
    }

    /**
     * Needs the record button to be in actionButtons and its view in the action bar, otherwise the
     * lookups throw; callers only run it once that button is toggled on and added. The icon shows
     * record when idle, resume when paused and stop while running, and the tint is active for
     * running and paused recordings alike.
     */
    private fun updateRecordButton() {
        val buttonHolder = findViewById<LinearLayout>(ViewIds.actionBar)
        val recordObject = actionButtons.last { it.name == "record" }
        val recordView = buttonHolder.findViewById<FrameLayout>(recordObject.viewId)
        val recordButton = recordView.findViewById<ImageButton>(ViewIds.actionIcon)

        val color = if (recording) {
            ColorIds.active
        } else {
            ColorIds.inactive
        }
        recordButton.imageTintList = AppCompatResources.getColorStateList(this, color)
        val iconRes = when {
            !recording -> DrawableIds.record
            recordingPaused -> DrawableIds.recordResume
            else -> DrawableIds.recordStop
        }
        recordButton.setImageResource(iconRes)
    }

    /**
     * Applies a route marker chosen in the selection dialog. Types 1 to 3 add a goal, set the
     * start or insert a via point and then recompute and plan; 4 clears the whole route without
     * planning; 10 to 29 remove the goal at index type minus 10; other types are ignored.
     */
    private fun handleTouchPoint(touchPoint: MapView.TouchPoint) {
        val message = when (touchPoint.type) {
            1 -> {
                // An existing goal list is mutated in place; a new list is created only when there
                // are no goals yet.
                val goals = if (mapView.goals == null) ArrayList() else mapView.goals!!
                goals.add(touchPoint.coor)
                mapView.goals = goals
                "goal"
            }
            2 -> {
                mapView.start = touchPoint.coor
                "start"
            }
            3 -> {
                // The goal list is snapshot once before the first via insertion;
                // startRoutePlanning restores goals from this snapshot afterwards and clears it.
                if (mapView.goalsOld == null) {
                    mapView.goalsOld = mapView.goals!!.toMutableList()
                }
                // Assumes goals exist; the via entry is only offered by onShowSelection while
                // goals is non-null.
                val goals = mapView.goals!!
                // Example: with goals [A, B] and findInsertIndex returning 1, the list becomes [A,
                // via, B].
                goals.add(findInsertIndex(touchPoint.coor), touchPoint.coor)
                mapView.goals = goals
                "via"
            }
            4 -> {
                mapView.goals = null
                mapView.start = null
                // Returns early so no route is planned after the goals are cleared.
                mapView.recompute(addMapbar = false, message = "remove goals")
                return
            }
            in 10..29 -> {
                // types 10..29 address the intermediate goal with index type - 10
                val index = touchPoint.type - 10
                // Checks the index against the current goal count, so a stale marker for a goal
                // that no longer exists does nothing.
                if (index >= 0 && index < (mapView.goals?.size ?: 0)) {
                    mapView.goals?.removeAt(index)
                    mapView.recompute(addMapbar = false, message = "remove intermediate")
                    startRoutePlanning()
                }
                return
            }
            else -> return
        }
        // startRoutePlanning returns at once while no start is set, so setting only goals just
        // redraws the markers.
        mapView.recompute(addMapbar = false, message = message)
        startRoutePlanning()
    }

    /**
     * Called from import coroutines on IO threads and from importZip once per extracted KML.
     * Location mode is switched off first so later fixes do not recenter the map away from the
     * imported content.
     */
    private fun importKml(stream: InputStream) {
        disableLocation()
        val kmlParser = TrackImporter().parseKml(stream)
        // Ground-overlay images are cached and added to the map drawings before anything else; the
        // centre written into the fresh ObjectRef is not read afterwards.
        cacheGroundOverlays(kmlParser, this, ObjectRef())
        // Names count as present only for non-Swiss-grid files whose "name" tags match "Placemark"
        // tags one to one. Example: 3 Placemark and 2 name tags leave namesMissing true.
        var namesMissing = true
        if (kmlParser.tagPath.contains("name") && !kmlParser.isSwissGrid) {
            var nameCount = 0
            var placemarkCount = 0
            for (tag in kmlParser.tagPath) {
                if (tag == "name") {
                    nameCount++
                }
                if (tag == "Placemark") {
                    placemarkCount++
                }
            }
            if (nameCount == placemarkCount) {
                namesMissing = false
            }
        }
        kmlParser.namesMissing = namesMissing
        // Tracks and waypoints are stored in the database unless both the map and the file use the
        // Swiss grid; that combination is drawn as map drawings instead.
        if (mapView.projection != MapView.Projection.SWISS || !kmlParser.isSwissGrid) {
            addParsedKml(kmlParser)
        } else {
            val tags = kmlParser.tagPath
            // isSwissGrid is always true in this branch, so any LineString, Point or LatLonBox tag
            // leads to the dialog.
            if (tags.contains("LineString") || (kmlParser.isSwissGrid && tags.contains("Point")) || tags.contains("LatLonBox")) {
                // The dialog has to be built on the main thread because this code runs on an
                // import thread.
                runOnUiThread { showSwissKmlDialog(kmlParser) }
            } else {
                if ((!kmlParser.isSwissGrid || tags.contains("LineString")) && (!kmlParser.isSwissGrid || tags.contains("Point")) && !tags.contains("LatLonBox")) {
                    return
                }
                // Content without those tags is drawn directly without asking.
                runOnUiThread { drawSwissKml(kmlParser) }
            }
        }
    }

    /**
     * Non-cancelable, so one of the two paths is always taken: accepting draws the file as
     * temporary drawings and copies the source KML into app storage via restoreLastKml, declining
     * stores its tracks and waypoints like any other import.
     */
    private fun showSwissKmlDialog(kmlParser: TrackImporter.KmlReader) {
        val dialog = CompatAlertDialog.Builder(this, ThemeIds.themeDialog)
            .setTitle(AppStrings.kmlSwissTitle)
            .setCancelable(false)
            .setPositiveButton(AppStrings.kmlSwissAccept) { _, _ ->
                addKmlDrawings(kmlParser)
                restoreLastKml()
            }
            .setNegativeButton(AppStrings.kmlSwissDecline) { _, _ ->
                addParsedKml(kmlParser)
            }
            .create()
        dialog.show()
        // Button colours are set after show(), when the dialog's buttons exist.
        val buttonColor = ContextCompat.getColor(this, ColorIds.dialogButton)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor)
    }

    /**
     * Replaces the map's drawings with the file's polygons and overlays. The centre ends up at the
     * last point of the last polygon, or at the last overlay's centre when overlays exist, since
     * overlays are processed later.
     */
    private fun drawSwissKml(kmlParser: TrackImporter.KmlReader) {
        mapView.mapBuffer?.drawings = ArrayList()
        var center = PointF(0f, 0f)
        if (kmlParser.polygons != null) {
            for (polygon in kmlParser.polygons) {
                mapView.mapBuffer?.drawings!!.add(polygon)
                center = polygon.polypoints.last().coor
            }
        }
        if (kmlParser.overlays != null) {
            for (overlay in kmlParser.overlays) {
                mapView.mapBuffer?.drawings!!.add(overlay)
                center = overlay.center
            }
        }
        // The 2-second delay gives the drawings time to appear before the map moves to them.
        Handler(Looper.getMainLooper()).postDelayed({
            mapView.center = center
        }, 2000L)
    }

    /**
     * Either fine or coarse location is enough; below Android M permissions are granted at
     * install, so the check passes.
     */
    private fun hasLocationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The notification permission only exists from Android 13 (Tiramisu); older versions always
     * pass.
     */
    private fun hasNotificationPermission(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Asks each map-object layer to reload its content, for example after toggleMapObject changed
     * the layer set.
     */
    private fun refreshMapObjects() {
        for ((_, mapObject) in mapView.mapObjectsList) {
            mapObject.reload()
        }
    }

    /**
     * Runs on the main thread through addKmlDrawings. It replaces the drawings with the file's
     * non-empty polygons and tracks, coloured waypoints and overlays, counting everything it
     * drops, and moves the map 2 seconds later to the last usable coordinate or back to where it
     * was.
     */
    private fun drawKml(kmlParser: TrackImporter.KmlReader) {
        val backupCenter = mapView.center
        val emptyCenter = PointF(0f, 0f)
        mapView.mapBuffer?.drawings = ArrayList()
        var newCenter = PointF(0f, 0f)
        try {
            // A file with none of the four kinds of content gets the short failure toast.
            if (kmlParser.polygons.isNotEmpty() || kmlParser.tracks.isNotEmpty() || kmlParser.waypoints.isNotEmpty() || kmlParser.overlays.isNotEmpty()) {
                var skippedCount = 0
                for (polygon in kmlParser.polygons) {
                    if (polygon.polypoints.isNotEmpty()) {
                        mapView.mapBuffer?.drawings!!.add(polygon)
                        // A (0, 0) coordinate is treated as having no position and never becomes
                        // the new centre.
                        if (polygon.polypoints.last().coor != emptyCenter) {
                            newCenter = polygon.polypoints.last().coor
                        }
                    } else {
                        skippedCount++
                    }
                }
                for (track in kmlParser.tracks) {
                    if (track.trackpoints.isNotEmpty()) {
                        mapView.mapBuffer?.drawings!!.add(track)
                        // Zooms to the whole track list once for each non-empty track.
                        GeoUtils.zoomToTrack(kmlParser.tracks, this)
                    } else {
                        skippedCount++
                    }
                }
                for ((index, waypoint) in kmlParser.waypoints.withIndex()) {
                    // Colours are matched to waypoints by index; waypoints beyond the colour list
                    // are skipped. Example: 3 waypoints and 2 colours draw two and count one as
                    // skipped.
                    if (kmlParser.colors.size > index) {
                        waypoint.color = kmlParser.colors[index].toInt()
                        mapView.mapBuffer?.drawings!!.add(waypoint)
                        if (waypoint.coor != emptyCenter) {
                            newCenter = waypoint.coor
                        }
                    } else {
                        skippedCount++
                    }
                }
                if (kmlParser.overlays.isNotEmpty()) {
                    newCenter = kmlParser.overlays.first().center
                    // Each overlay is posted separately to the main thread from an IO coroutine,
                    // so overlays appear one by one after this method returns, in list order.
                    CoroutineScope(Dispatchers.IO).launch {
                        for (overlay in kmlParser.overlays) {
                            runOnUiThread {
                                mapView.mapBuffer?.drawings?.add(overlay)
                                mapView.invalidate()
                            }
                        }
                    }
                }
                // Example: one empty polygon and one track without points produce the failure text
                // followed by ": 2".
                if (skippedCount > 0) {
                    Toast.makeText(this, getString(AppStrings.importFailed) + ": " + skippedCount, Toast.LENGTH_LONG).show()
                }
            } else {
                Toast.makeText(this, getString(AppStrings.importFailed), Toast.LENGTH_SHORT).show()
            }
        } catch (ex: Exception) {
            // Anything thrown while building the drawings is only logged; drawings added before
            // the failure stay and the delayed centering below still runs.
            Log.d("KML", "out of bounds on: $ex")
        }
        Handler(Looper.getMainLooper()).postDelayed({
            // When no usable coordinate was found, the map returns to the centre it had before the
            // drawings were replaced.
            if (newCenter == emptyCenter) {
                mapView.center = backupCenter
            } else {
                mapView.center = newCenter
            }
        }, 2000L)
    }

    /**
     * Stores a parsed KML file's tracks, renamed to be unique, and its waypoints, then refreshes
     * the hit-test list. Feedback (panel, centering and toast) is given only when this file is not
     * part of a multi-file archive import.
     */
    private fun addParsedKml(kmlParser: TrackImporter.KmlReader) {
        var lastImportedTrack: Track? = null
        var lastImportedWaypoint: Waypoint? = null

        for (track in kmlParser.tracks) {
            // uniqueTrackName renames and returns the same object, so the renamed track is what
            // gets inserted.
            lastImportedTrack = uniqueTrackName(track)
            mapDAO.insertTrack(track)
        }
        for (waypoint in kmlParser.waypoints) {
            lastImportedWaypoint = waypoint
            mapDAO.insertWaypoint(waypoint)
        }
        // the map draws and hit-tests the waypoints read by reloadPois
        reloadPois()
        if (pendingImports == 0) {
            runOnUiThread {
                showImportSummary(lastImportedTrack, lastImportedWaypoint, kmlParser)
            }
        }
    }

    /**
     * The fourth argument is the maximum report latency in microseconds. Without a rotation-vector
     * sensor nothing is registered and the heading is never updated.
     */
    private fun registerRotationSensor() {
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.also { rotationVector ->
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI, 2)
        }
    }

    /**
     * Copies the imported KML into the app's files directory as SPM-Drawing.kml, overwriting any
     * earlier copy. The current intent is used when it has data, otherwise the one kept by
     * onNewIntent; non-KML types are skipped, and any failure, including a missing intent, is only
     * logged.
     */
    private fun restoreLastKml() {
        try {
            val importIntent: Intent? = if (intent != null && intent.data != null) {
                intent
            } else {
                lastIntent
            }
            if ("application/vnd.google-earth.kml+xml" != contentResolver.getType(importIntent!!.data!!)) {
                return
            }

            val input = contentResolver.openInputStream(importIntent.data!!)
            val tempFile = File(filesDir.toString() + "/SPM-Drawing.kml")

            // Both streams are closed by use even when copying fails.
            input.use {
                FileOutputStream(tempFile).use { out ->
                    input?.copyTo(out)
                }
            }
        } catch (ex: Exception) {
            Log.d("KML", "restore last kml failed:$ex")
        }
    }

    /**
     * A track takes precedence over a waypoint: it becomes the track in slot 0 and opens the track
     * panel, while a waypoint-only import just recenters on it. The toast lists the counts.
     * Example: 2 tracks and 3 waypoints give "2 <tracks> <conjunction> 3 <waypoints> <imported>".
     */
    private fun showImportSummary(lastImportedTrack: Track?, lastImportedWaypoint: Waypoint?, kmlParser: TrackImporter.KmlReader) {
        if (lastImportedTrack != null || lastImportedWaypoint != null) {
            if (lastImportedTrack != null) {
                if (mapView.tracks.isNotEmpty()) {
                    mapView.tracks[0] = lastImportedTrack
                } else {
                    mapView.tracks.add(0, lastImportedTrack)
                }
                showFragment(TrackEditFragment())
                // Zooming is delayed 2 seconds and only done when the track has points.
                if (mapView.tracks[0].trackpoints.size > 0) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        GeoUtils.zoomToTrack(mapView.tracks, this)
                    }, 2000L)
                }
            } else if (lastImportedWaypoint != null) {
                reloadPois()
                Handler(Looper.getMainLooper()).postDelayed({
                    mapView.center = lastImportedWaypoint.coor
                }, 2000L)
            }
            var importText = ""
            if (kmlParser.tracks.size != 0) {
                importText = kmlParser.tracks.size.toString() + " " + getString(AppStrings.tracks)
            }
            if (kmlParser.tracks.size != 0 && kmlParser.waypoints.size != 0) {
                importText = importText + " " + getString(AppStrings.conjunction) + " "
            }
            if (kmlParser.waypoints.size != 0) {
                importText = importText + kmlParser.waypoints.size + " " + getString(AppStrings.waypoints)
            }
            Toast.makeText(this, importText + " " + getString(AppStrings.imported), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Without permission it only asks for it; the grant comes back through
     * onRequestPermissionsResult, which calls this again. With permission it registers this
     * activity for location updates and starts the rotation sensor, logging any failure.
     */
    private fun startLocationTracking() {
        if (!hasLocationPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    locationRequestCode
                )
            }
        } else {
            logDebug { "Location permission available, starting location updates" }
            try {
                PlayLocationController.getOrCreateInstance().requestLocationUpdates(this, true)
                registerRotationSensor()
            } catch (ex: Exception) {
                Log.e("smma", "Exception when trying to turn on location services: $ex")
            }
        }
    }

    /**
     * Shows the elevation at a point on the arc of the information button, only while that button
     * is in the bar. The terrain model's value is used unless it is below 1 in "SPM" app mode,
     * where the SRTM value is used if above -1000. Example: 0.4 and 512.6 show 513; zero or
     * negative results show an empty arc.
     */
    private fun updateElevationArc(point: PointF?) {
        if (point == null) {
            return
        }
        val arcObject = actionButtons.firstOrNull { it.name == "information" }
        if (arcObject != null && arcObject.isToggled) {
            val buttonHolder = findViewById<LinearLayout>(ViewIds.actionBar)
            val arcView = buttonHolder.findViewById<FrameLayout>(arcObject.viewId)
            val arcText = arcView.findViewById<TextArc>(ViewIds.elevationArc)
            val projectedPoint = GeoUtils.wgsToProjection(point, DhmElevation.mapType)
            var elevation = 0
            val altitude = DhmElevation.getAltitude(projectedPoint)
            // Outside "SPM" app mode a terrain value below 1 is kept and rounds to 0 or less,
            // which leaves the arc empty.
            if (altitude < 1f && mapView.delegate.getAppMode() == "SPM") {
                val srtmAltitude = SrtmTileCache.getAltitude(point)
                if (srtmAltitude > -1000f) {
                    elevation = srtmAltitude.roundToInt()
                }
            } else {
                elevation = altitude.roundToInt()
            }
            arcText.setText(if (elevation <= 0) "" else elevation.toString())
        }
    }

    /**
     * Called from onCreate before setContentView.
     */
    private fun installStartupHook() {
        StartupHook.install(ActivityBinding(this))
    }

    /**
     * The fragment currently placed in the bottom sheet's content container, or null.
     */
    private fun contentFragment(): Fragment? {
        return supportFragmentManager.findFragmentById(ViewIds.bottomSheetContent)
    }

    /**
     * Every panel change resets the peek height, pops each back-stack entry and replaces the
     * content; the pops and the commit are queued and run in that order.
     */
    private fun replaceFragment(fragment: Fragment) {
        // A collapsed panel (the waypoint panel) shows its top part.
        bottomSheetBehavior.setPeekHeight(resources.getDimensionPixelSize(DimenIds.sheetPeekHeight))
        // pop the whole back stack before showing the new content
        val backStackCount = supportFragmentManager.backStackEntryCount
        repeat(backStackCount) {
            supportFragmentManager.popBackStack()
        }
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(ViewIds.bottomSheetContent, fragment)
        transaction.commit()
        onTopBarUpdate()
    }

    /**
     * Undoes what LOCATION mode set up: both delegate registrations and the sensor listener are
     * removed, the heading is dropped, the map is turned back to north up and the centre cross is
     * drawn again.
     */
    private fun stopLocationUpdates() {
        PlayLocationController.withActivity(this).removeDelegate(this)
        PlayLocationController.withActivity(this).removeActiveDelegate(this)
        sensorManager.unregisterListener(this)
        mapView.heading = null
        mapView.mapBuffer?.rotation = 0f
        if (mapView.mapBufferIsReady()) {
            mapView.mapFixedBuffer.setDrawCenterCrossPath(true)
            mapView.mapFixedBuffer.invalidate()
        }
    }

    /**
     * Chooses where a via point goes in the goal list by comparing two-leg distances: start to
     * point to first goal against each pair of neighbouring goals, keeping the smallest sum.
     * Example: start→P 5 km plus P→G0 4 km is 9 km, G0→P 2 km plus P→G1 3 km is 5 km, so the index
     * is 1.
     */
    private fun findInsertIndex(point: PointF): Int {
        if (mapView.start == null) return 0
        if (mapView.goals == null) return 0
        // With fewer than two goals there is no pair to compare, and the point goes in front of
        // the first goal.
        if (mapView.goals!!.size < 2) return 0
        val dstStart = GeoUtils.distanceMeters(mapView.start!!, point)
        val dstFirst = GeoUtils.distanceMeters(point, mapView.goals!![0])
        // A point within 100 m of the start, or closer to it than a tenth of its distance to the
        // first goal, is appended as the last goal instead.
        if (dstStart < 100f || dstStart < dstFirst / 10) {
            logDebug { "Point is close to the start, appending it as last goal" }
            return mapView.goals!!.size
        }
        var minDst = dstStart + dstFirst
        var newIdx = 0
        for (idx in 1 until mapView.goals!!.size) {
            val totalDist = GeoUtils.distanceMeters(mapView.goals!![idx - 1], point) +
                    GeoUtils.distanceMeters(point, mapView.goals!![idx])
            if (totalDist < minDst) {
                newIdx = idx
                minDst = totalDist
            }
        }
        return newIdx
    }

    /**
     * Returning true marks the item as handled.
     */
    private fun onNavigationItemClicked(item: MenuItem): Boolean {
        openMenuFragment(item)
        mDrawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Ends the recording: flags are cleared, the track stops receiving locations and is finished,
     * and the controller forgets it. A track with fewer than two points is dropped without being
     * stored; otherwise it is stored, shown in slot 0 and opened in the track panel without the
     * info section.
     */
    private fun stopRecording() {
        mapView.hideMessageBar()
        recording = false
        recordingPaused = false
        val track = PlayLocationController.getOrCreateInstance().callback
        // Requires a recording track in the controller; the !! throws if none is set.
        PlayLocationController.getOrCreateInstance().removeActiveDelegate(track!!)
        track.finishRecording()
        PlayLocationController.getOrCreateInstance().callback = null
        updateRecordButton()

        if (track.trackpoints.size < 2) {
            return
        }

        mapDAO.insertTrack(track)
        if (mapView.tracks.isNotEmpty()) {
            mapView.tracks[0] = track
        } else {
            mapView.tracks.add(0, track)
        }
        val fragment = TrackEditFragment()
        fragment.setShowTrackInfo(false)
        showFragment(fragment)
    }

    /**
     * Ends location following when the map reports that a movement ended, unless "nomovingmap" is
     * set, in which case fixes do not move the map and the mode can stay.
     */
    override fun onMovementEnded() {
        if (mapMode != MapMode.OFF && !sharedPreferences.getBoolean("nomovingmap", false)) {
            Log.v("smma", "Turning off location as movement has ended")
            setMapMode(MapMode.OFF)
            updateMapModeIcon()
            applyMapMode()
        }
    }

    /**
     * Each call flips one of two flags and sets the action bar and location button from it, so
     * calls have to come in pairs. With outdoor true the outdoor button is shown exactly while the
     * others are hidden. Both flags drive the same views, so the flag that was flipped last
     * decides what is visible.
     */
    fun setOutdoorVisibility(outdoor: Boolean) {
        val visibility: Int
        if (outdoor) {
            outdoorHidden = !outdoorHidden
            visibility = if (outdoorHidden) View.INVISIBLE else View.VISIBLE
        } else {
            layoutHidden = !layoutHidden
            visibility = if (layoutHidden) View.INVISIBLE else View.VISIBLE
        }
        findViewById<LinearLayout>(ViewIds.actionBar).visibility = visibility
        findViewById<ImageButton>(ViewIds.locationButton).visibility = visibility
        if (outdoor) {
            outdoorButton.visibility = if (outdoorHidden) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * onCreate uses this when no centre has been saved; subclasses can override it.
     */
    open fun getDefaultCenter(): PointF {
        return defaultCenter
    }

    /**
     * onCreate uses this when no scale has been saved; subclasses can override it.
     */
    open fun getDefaultScale(): Int {
        return defaultScale
    }

    open fun onMenuOpened() {}

    /**
     * Stores each fix on the map for the location icon and accuracy circle and centres on it,
     * unless "nomovingmap" is set and this is not the first fix since start. While recording, the
     * length of the track in slot 0 is recalculated; while navigating, that track gives directions
     * for the fix.
     */
    override fun onLocation(location: Location?) {
        if (location != null) {
            logDebug { "Location update: $location" }
            val point = PointF(location.longitude.toFloat(), location.latitude.toFloat())
            mapView.lastLocation = point
            mapView.lastHAccuracy = location.accuracy
            mapView.lastFix = System.currentTimeMillis()
            if (!sharedPreferences.getBoolean("nomovingmap", false) || firstFix) {
                mapView.center = point
            }
            firstFix = false
            // Location icon type 1 is drawn at the centre, so the centre cross is switched off
            // while fixes arrive.
            if (mapView.mapBufferIsReady() && mapView.lastLocationIconType == 1) {
                mapView.mapFixedBuffer.setDrawCenterCrossPath(false)
                mapView.mapFixedBuffer.invalidate()
            }
            if (mapView.tracks.isNotEmpty()) {
                if (recording) {
                    mapView.calculateAndFormatLengthOfTrack(mapView.tracks[0], true)
                }
                if (navigationActive) {
                    mapView.tracks[0].provideDirections(point, location.accuracy.toDouble(), this, getString(AppStrings.directions))
                }
            }
        }
    }

    /**
     * Builds a chooser from the objects under a tap. Four parallel lists (labels, objects, icons,
     * help links) have to stay the same length because the adapter indexes them together and the
     * chosen index picks from objectList. An empty list hides the panel; a single non-point object
     * is opened directly.
     */
    override fun onShowSelection(list: List<Any>, longPress: Boolean) {
        if (list.isEmpty()) {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            return
        }
        // A single PointF still goes through the dialog so the route entries can be offered for
        // the tapped position.
        if (list.size == 1 && list[0] !is PointF) {
            onObjectSelected(list[0])
            return
        }
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        val objectListString = mutableListOf<String>()
        val objectList = mutableListOf<Any>()
        val iconList = mutableListOf<Any?>()
        val links = mutableListOf<String>()

        val curLang = getString(AppStrings.languageCode)

        var clickedCoor: MapView.TouchPoint? = null
        var tappedCoor: PointF? = null

        for (item in list) {
            if (item is MapView.TouchPoint) {
                // A TouchPoint in the list means an existing route marker was hit: a remove entry
                // is offered and the goal and via entries are left out.
                clickedCoor = item
            } else if (item is Track) {
                objectListString += item.name
                objectList += item
                iconList += DrawableIds.track
                links += ""

                // offer planning along the track only while no route is planned
                if (mapView.tracks.isNotEmpty() && mapView.goals == null && mapView.start == null) {
                    // English puts the label before the quoted name, other languages after it;
                    // names are cut to 15 characters plus "...". Example: a 25-character name
                    // shows its first 15 characters followed by "...".
                    if (getString(AppStrings.languageCode) == "en") {
                        objectListString += getString(AppStrings.planRoute) + " '" + item.name.take(15) + (if (item.name.length > 15) "..." else "") + "' "
                    } else {
                        objectListString += "'" + item.name.take(15) + (if (item.name.length > 15) "..." else "") + "' " + getString(AppStrings.planRoute)
                    }
                    objectList += item.id
                    iconList += DrawableIds.planRoute
                    links += ""
                }
            } else if (item is PointF) {
                tappedCoor = item
            }
        }

        if (clickedCoor != null) {
            objectListString += getString(AppStrings.removePoint)
            objectList += clickedCoor
            iconList += DrawableIds.removePoint
            links += ""
        }
        if (tappedCoor != null) {
            val pageLink = "https://help.example/support/?faq=routes_planhikingroute&lang=$curLang"
            // The entry types match handleTouchPoint: 2 start, 1 goal, 3 via, 4 remove all goals.
            var touchPoint = MapView.TouchPoint(2, tappedCoor)
            objectListString += getString(AppStrings.setStart)
            objectList += touchPoint
            iconList += DrawableIds.routeStart
            links += pageLink
            if (clickedCoor == null) {
                touchPoint = touchPoint.copy(type = 1)
                objectListString += getString(AppStrings.setGoal)
                objectList += touchPoint
                iconList += DrawableIds.routeGoal
                links += pageLink
            }
            // Via and remove entries only make sense when goals exist.
            if (mapView.goals != null) {
                if (clickedCoor == null) {
                    objectListString += getString(AppStrings.addVia)
                    touchPoint = touchPoint.copy(type = 3)
                    objectList += touchPoint
                    iconList += DrawableIds.routeVia
                    links += pageLink
                }
                objectListString += getString(AppStrings.removeGoals)
                objectList += touchPoint.copy(type = 4)
                iconList += DrawableIds.removeGoals
                links += ""
            }
        }
        if (tappedCoor != null) {
            for ((_, mapObject) in mapView.mapObjectsList) {
                // Each point-of-interest layer whose download is running adds a trail-routing
                // entry, with the layer's icon for the current language when there is one.
                if (mapObject.isOsmPois && mapObject.isDownloading()) {
                    objectListString += getString(AppStrings.routeAlongTrails)
                    iconList += mapObject.icons["icon_" + getString(AppStrings.languageCode)]?.resource ?: DrawableIds.trails
                    objectList += mapObject
                    links += "https://help.example/support?faq=routes_planroutealongtrails&lang=$curLang"
                }
            }
        }
        // Plain map objects come last; kinds already handled above, and any other type, are
        // skipped by continue so no list gets an entry.
        for (item in list) {
            val itemIcon: Any?
            when (item) {
                is Waypoint -> {
                    objectListString += item.name
                    objectList += item
                    itemIcon = DrawableIds.poi
                }
                is RouteObject -> {
                    objectListString += item.name + " " + item.parm3
                    objectList += item
                    itemIcon = item.lineType.icon
                }
                is PointObjectFull -> {
                    objectListString += if (item.name != "") item.name else item.pointType.name
                    objectList += item
                    itemIcon = item.pointType.icon
                }
                else -> continue
            }
            iconList += itemIcon
            links += ""
        }
        // The link list is never empty, even when no entry was added.
        if (links.size == 0) {
            links += ""
        }
        // No dialog is shown while the map reports a route move.
        if (!mapView.routeMove) {
            showSelectionDialog(objectListString, objectList, iconList, Color.BLACK, links)
        }
    }

    open fun showTip(tip: String) {}

    /**
     * Rebuilds the action bar: each button's view is removed and only toggled buttons are added
     * back, in actionButtons order. Record and navi update their icon right after their view is
     * added, because those updates look the view up. Each toggle state is saved under
     * "isActionFavorite." plus the name, which setupActionButtons reads at the next start.
     */
    fun refreshActionButtons(saveProfile: Boolean) {
        val buttonHolder = findViewById<LinearLayout>(ViewIds.actionBar)

        for (button in actionButtons) {
            buttonHolder.removeView(buttonHolder.findViewById(button.viewId))
            if (button.isToggled) {
                buttonHolder.addView(button.createView(this, buttonHolder))
                if (button.name == "record") {
                    updateRecordButton()
                }
                if (button.name == "navi") {
                    updateNaviButton()
                }
            }
            // Persist the button state
            sharedPreferences.edit().putBoolean("isActionFavorite." + button.name, button.isToggled).apply()
        }
        if (saveProfile) {
            ProfileManager.saveCurrentProfile(this)
        }
    }

    /**
     * Has the same precondition as updateRecordButton: the navi button must already be in the bar.
     */
    fun updateNaviButton() {
        val buttonHolder = findViewById<LinearLayout>(ViewIds.actionBar)
        val naviObject = actionButtons.last { it.name == "navi" }
        val naviView = buttonHolder.findViewById<FrameLayout>(naviObject.viewId)
        val naviButton = naviView.findViewById<ImageButton>(ViewIds.actionIcon)
        val color = if (navigationActive) {
            ColorIds.active
        } else {
            ColorIds.inactive
        }
        naviButton.imageTintList = AppCompatResources.getColorStateList(this, color)
    }

    override fun onMeasuringChanged(measuring: Boolean) {}

    /**
     * Posted to the UI thread so callers need not be on it; the elevation arc, map info panel or
     * track graph follow the new centre.
     */
    override fun onCenterChanged(center: PointF?, heading: Float?) {
        runOnUiThread {
            val fragment = contentFragment()
            updateElevationArc(center)
            if (fragment is MapFragment) {
                fragment.moveTo(center)
            } else if (fragment is TrackEditFragment) {
                fragment.updateTrackGraph()
            }
        }
    }

    /**
     * Called after each waypoint insert so taps and map drawing see new waypoints.
     */
    fun reloadPois() {
        pois = mapDAO.waypoints
    }

    override fun onMapIdle() {}

    open fun getExtraObjects(): List<Any> {
        return extraObjects
    }

    open fun onLayersChanged() {}

    override fun onLongPress(latLng: PointF) {
        logDebug { "Long press at $latLng" }
    }

    /**
     * Registers the recording track again as location target; requires the controller to still
     * hold it.
     */
    fun resumeRecording() {
        recordingPaused = false
        val track = PlayLocationController.getOrCreateInstance().callback
        PlayLocationController.getOrCreateInstance().requestLocationUpdates(track!!, false)
        updateRecordButton()
    }

    open fun onPermissionGranted() {}

    /**
     * One geo-names database per app language code.
     */
    open fun getGeoNamesDbName(): String {
        return "amap_geonames_" + getString(AppStrings.languageCode) + ".db"
    }

    /**
     * Suspends until the geocoder answers. From Android 13 the listener variant is used; older
     * versions call the blocking API inside this block, so on those versions the caller's thread
     * waits. The result is the locality, else the admin area, else empty; errors give an empty
     * string.
     */
    suspend fun reverseGeocode(point: PointF): String = suspendCancellableCoroutine { continuation ->
        val geocoder = Geocoder(this, Locale.getDefault())
        var placeName = ""
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocation(point.y.toDouble(), point.x.toDouble(), 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    val address = addresses.firstOrNull()
                    if (address != null) {
                        placeName = address.locality ?: address.adminArea ?: ""
                        // Names made only of digits are discarded. Example: "8001" becomes "".
                        if (TextUtils.isDigitsOnly(placeName)) {
                            placeName = ""
                        }
                    }
                    continuation.resume(placeName)
                }

                override fun onError(errorMessage: String?) {
                    continuation.resume("")
                }
            })
        } else {
            try {
                val addresses: MutableList<Address>? = geocoder.getFromLocation(point.y.toDouble(), point.x.toDouble(), 1)
                if (addresses != null) {
                    val address = addresses.firstOrNull()
                    if (address != null) {
                        placeName = address.locality ?: address.adminArea ?: ""
                        if (TextUtils.isDigitsOnly(placeName)) {
                            placeName = ""
                        }
                    }
                }
                continuation.resume(placeName)
            } catch (e: Exception) {
                continuation.resume("")
            }
        }
    }

    override fun isOutdoorHidden(): Boolean {
        return outdoorHidden
    }

    fun updateMapModeIcon() {
        val iconRes = when (mapMode) {
            MapMode.OFF -> DrawableIds.locationOff
            MapMode.LOCATION -> DrawableIds.locationOn
            MapMode.COMPASS -> DrawableIds.locationCompass
        }
        locationButton.setImageResource(iconRes)
    }

    /**
     * Creates the controller once and attaches it to mapView; later calls reuse it.
     */
    open fun getMapController(): MapController {
        if (mapController == null) {
            mapController = MapController()
            mapController!!.attach(mapView)
        }
        return mapController!!
    }

    /**
     * Only stores the mode; callers follow with updateMapModeIcon and applyMapMode to make it take
     * effect.
     */
    fun setMapMode(value: MapMode) {
        mapMode = value
        sharedPreferences.edit().putInt(getString(AppStrings.prefMapMode), value.ordinal).apply()
    }

    /**
     * Imports a GPX text, or hands any other name to the KML path. Tracks are renamed to be unique
     * and stored; every waypoint is linked to the id of the last stored track, or 0 without
     * tracks. Outside an archive import the last track opens in the panel, and the last waypoint's
     * coordinate is returned for the caller to centre on; otherwise null is returned.
     */
    fun importData(name: String, data: String): PointF? {
        if (name.lowercase(Locale.ROOT).endsWith("gpx")) {
            val gpxResult = TrackImporter().parseGpx(data)
            var trackId = 0
            var lastImportedTrack: Track? = null
            for (track in gpxResult.tracks) {
                logInfo { "Importing track ${track.name}" }
                lastImportedTrack = uniqueTrackName(track)
                trackId = mapDAO.insertTrack(lastImportedTrack).toInt()
            }
            var lastImportedWaypoint: Waypoint? = null
            for (waypoint in gpxResult.waypoints) {
                lastImportedWaypoint = waypoint
                // Example: a file with tracks A and B and two waypoints links both waypoints to
                // B's id.
                waypoint.trackId = trackId
                logWarn { "Importing waypoint ${waypoint.name} for track $trackId" }
                mapDAO.insertWaypoint(waypoint)
            }
            reloadPois()
            // mapView.tracks is changed on the calling thread, which for imports is an IO thread;
            // only showFragment hops to the UI thread.
            if (lastImportedTrack != null && pendingImports == 0) {
                if (mapView.tracks.isNotEmpty()) {
                    mapView.tracks[0] = lastImportedTrack
                } else {
                    mapView.tracks.add(0, lastImportedTrack)
                }
                showFragment(TrackEditFragment())
            }
            if (lastImportedWaypoint != null && pendingImports == 0) {
                return lastImportedWaypoint.coor
            }
        } else {
            importKml(ByteArrayInputStream(data.toByteArray()))
        }
        return null
    }

    fun setFragmentFromMenu(fromMenu: Boolean) {
        fragmentFromMenu = fromMenu
    }

    /**
     * Subclasses return their own mode; startRecording and updateElevationArc compare against
     * these values.
     */
    override fun getAppMode(): String {
        return "other"
    }

    open fun showSelectionDialog(
        stringList: List<String>,
        objectList: List<Any>,
        imageList: List<Any?>,
        color: Int,
        urlLinks: List<String>
    ) {
        // The adapter's entry index picks the object from objectList in the click handler below.
        val adapter = TouchItemAdapter(applicationContext, stringList.toMutableList<Any>(), imageList.toMutableList(), objectList.toMutableList(), Color.BLACK, urlLinks.toMutableList())
        CompatAlertDialog.Builder(this, ThemeIds.themeDialog)
            .setAdapter(adapter) { _, which -> onObjectSelected(objectList[which]) }
            .show()
    }

    /**
     * Menu entries are matched by their title text; titles without a match open nothing.
     */
    open fun openMenuFragment(menuItem: MenuItem) {
        val title = menuItem.title
        val fragment: Fragment = when (title) {
            getString(AppStrings.help) -> HelpFragment()
            getString(AppStrings.waypoints) -> WaypointFragment2()
            getString(AppStrings.measurement) -> MeasurementFragment()
            else -> return
        }
        showFragment(fragment)
        fragmentFromMenu = true
    }

    /**
     * COMPASS changes no registrations, so it keeps whatever LOCATION started.
     */
    fun applyMapMode() {
        when (mapMode) {
            MapMode.OFF -> stopLocationUpdates()
            MapMode.LOCATION -> startLocationTracking()
            else -> {}
        }
    }

    open fun onMapObjectTouched(mapObjects: MapObjects) {}

    open fun onShareTrack(sharePDF: Button, track: Track, trackFragment: TrackEditFragment) {}

    /**
     * Returning false leaves the click unhandled.
     */
    override fun onMapClick(lngLat: PointF): Boolean {
        return false
    }

    open fun onMapChanged() {}

    open fun shareFile(file: File, subject: String) {}

    override fun onMapTouched() {
        logDebug { "Map touched" }
    }

    open fun isLockedMode(): Boolean {
        return false
    }

    /**
     * The preference "show." plus the layer name, defaulting to selected, decides whether the
     * layer is on. Switching on opens a missing layer in Mercator, starts its download when
     * opening succeeds and reloads its points; switching off removes it and closes its database.
     * Fifteen seconds later all layers reload.
     */
    fun toggleMapObject(name: String, displayName: String, selected: Boolean) {
        val mapObjectsList = mapView.mapObjectsList
        if (sharedPreferences.getBoolean("show.$name", selected)) {
            if (!mapObjectsList.containsKey(name)) {
                val mapObjects = MapObjects(this, name, displayName, "")
                if (mapObjects.open(mapView, MapView.Projection.MERCATOR, StoragePaths.getImportDir(this)!!)) {
                    mapObjects.download()
                }
                mapObjectsList[name] = mapObjects
            }
            mapObjectsList[name]!!.reloadPois()
        } else {
            mapView.mapObjectsList.remove(name)?.closeDatabase()
        }
        Handler(Looper.getMainLooper()).postDelayed({
            runOnUiThread { refreshMapObjects() }
        }, 15000L)
    }

    /**
     * Pairs with the setOutdoorVisibility(false) made when editing or measuring started, bringing
     * the buttons back.
     */
    override fun onEditingEnded() {
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        setOutdoorVisibility(false)
    }

    /**
     * Back goes through these steps in order: web history inside an info panel (except for the
     * layer named "ch_oev.db"), then the drawer, then the map itself while no panel is open, then
     * the fragment back stack, and finally hiding the panel.
     */
    open fun handleBackPress() {
        val activeFragment = supportFragmentManager.fragments.lastOrNull { it.isResumed }
        if (activeFragment is MapObjectInfoFragment) {
            if (activeFragment.webView.canGoBack()) {
                if (activeFragment.selectedMapObject?.mapObjects?.dbName != "ch_oev.db") {
                    activeFragment.webView.goBack()
                    return
                }
            }
        }
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START)
            return
        }
        // Hidden, dragging, settling or half-expanded panels count as no open panel: back undoes a
        // drawing step, and two presses within 3 seconds finish the activity unless measuring.
        // Example: presses at 0 s and 2.5 s finish it; finish() does not return early, so the undo
        // still runs.
        if (bottomSheetBehavior.state != BottomSheetBehavior.STATE_EXPANDED && bottomSheetBehavior.state != BottomSheetBehavior.STATE_COLLAPSED) {
            onTopBarUpdate()
            if (lastBackPress + 3000 > System.currentTimeMillis() && !mapView.isMeasuring) {
                finish()
            }
            mapView.drawingUndo()
            lastBackPress = System.currentTimeMillis()
            return
        }
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    override fun onMapRefreshed() {}

    open fun onTopBarUpdate() {}

    open fun onTabChanged(tabIndex: Int) {}

    /**
     * Starts importing the file an intent points at, for data URIs that have an encoded path. GPX
     * and KML MIME types are read directly; any other type goes to importIntentData, which unzips
     * or sniffs the content. The work runs as importJob on an IO thread while the message bar says
     * importing.
     */
    fun importIntent(intent: Intent) {
        // A shared file comes as the stream extra of ACTION_SEND; the import reads it as the intent's data.
        if (intent.action == Intent.ACTION_SEND) intent.data = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        if (intent.data == null) {
            return
        }
        if (intent.data?.encodedPath != null) {
            mapView.showMessageBarText(getString(AppStrings.importing))
            val intentDataType = if (intent.data != null) {
                "Main handlePossibleFile IntentDataType:" + contentResolver.getType(intent.data!!)
            } else {
                "???"
            }
            Log.v("smma", intentDataType)
            if (intent.data == null) {
                Log.e("smma", "**** Intent.data is null in import()")
                return
            }
            val importFileType = contentResolver.getType(intent.data!!)
            var type: String? = null
            if ("application/gpx+xml" == importFileType || "application/gpx" == importFileType) {
                type = "gpx"
            } else if ("application/vnd.google-earth.kml+xml" == importFileType) {
                type = "kml"
            }
            Log.v("smma", "Intent detected file type is $type")
            // The counter starts at 1 for archives only when no other import is pending, and the
            // archive summary later subtracts this 1 from the total.
            if (("application/vnd.google-earth.kmz" == importFileType || "application/zip" == importFileType) && pendingImports == 0) {
                pendingImports++
            }
            importJob = launch {
                // KMZ, ZIP and other types (the generic binary type passed on from onNewIntent)
                // are unzipped or sniffed for gpx, kml and loc content.
                if (type == null) {
                    // The fresh ObjectRef holds null, so the file type is sniffed from the
                    // content.
                    importIntentData(intent, this@MapActivity, importFileType ?: "", ObjectRef())
                    return@launch
                }
                // A stream that cannot be opened ends the job without a message; the completion
                // handler still hides the bar.
                val contentStream = contentResolver.openInputStream(intent.data!!) ?: return@launch
                if (type == "gpx") {
                    // The whole GPX file is read into memory as text; the returned waypoint
                    // position is applied on the UI thread.
                    val lastPosition = importData("import.gpx", contentStream.bufferedReader().use { it.readText() })
                    if (lastPosition != null) {
                        runOnUiThread { mapView.center = lastPosition }
                    }
                } else {
                    contentStream.use { importKml(it) }
                }
            }
            // The "importing" bar goes when the import ends, whatever its outcome.
            importJob.invokeOnCompletion { mapView.hideMessageBar() }
        }
    }

    /**
     * Non-cancelable, so the user must either pause or stop; pausing keeps the track for resume,
     * stopping stores it if it has at least two points.
     */
    fun showDiscardDialog() {
        val builder = AlertDialog.Builder(this, ThemeIds.themeDialog)
        builder.setTitle(AppStrings.recordingDialogTitle)
        builder.setCancelable(false)
        builder.setPositiveButton(AppStrings.pauseRecording) { dialog, _ ->
            pauseRecording()
            dialog.cancel()
        }
        builder.setNegativeButton(AppStrings.stopRecording) { dialog, _ ->
            stopRecording()
            dialog.cancel()
        }
        builder.create().show()
    }

    override fun isEditable(): Boolean {
        return true
    }

    /**
     * Reads display preferences into the map. The symbol-size setting (default 262) maps to (value
     * + 738) / 1000, is reset to 1.0 outside 0.1 to 2.0 and is cubed. Example: 262 gives 1.0, 462
     * gives 1.2 and a scale of 1.728.
     */
    fun applyPreferences() {
        mapView.lastLocationIconType = sharedPreferences.getString(getString(AppStrings.prefLocationIcon), "0")?.toInt() ?: 0
        val zoomMode = sharedPreferences.getString(getString(AppStrings.prefUserZoom), "0")?.toInt() ?: 0
        // Zoom mode 0 maps to 1.0, any other mode to 0.5.
        mapView.userZoom = if (zoomMode == 0) 1.0f else 0.5f
        val symbolSize = (sharedPreferences.getInt(getString(AppStrings.prefSymbolSize), 262) + 738.0) / 1000.0
        val symbolScale = (if (symbolSize < 0.1 || symbolSize > 2.0) 1.0 else symbolSize).pow(3)
        // A changed scale clears the cached elevations of the track in slot 0 so they are computed
        // again.
        if (symbolScale != GeoUtils.scale) {
            GeoUtils.scale = symbolScale
            if (mapView.tracks.isNotEmpty()) {
                mapView.tracks[0].elevations.clear()
            }
        }
    }

    /**
     * Callable from import threads; drawing happens on the UI thread.
     */
    fun addKmlDrawings(kmlParser: TrackImporter.KmlReader) {
        runOnUiThread {
            drawKml(kmlParser)
        }
    }

    /**
     * Gives a track a name not used by stored tracks by appending " (n)". The track itself is
     * excluded from the comparison; trailing "(digits)" are stripped to get base names, each
     * stored track with the same base raises the running count, and the result is the highest
     * number plus one. Example: new "Hike" with stored "Hike" and "Hike (3)" becomes "Hike (4)".
     */
    fun uniqueTrackName(track: Track): Track {
        val yourTracks = mapDAO.tracks.toMutableList()

        if (yourTracks.contains(track)) {
            yourTracks.remove(track)
        }

        // Matches digits in parentheses at the very end, with or without a space before them.
        val regex = Regex("\\(\\d+\\)$")

        var trackAppendix = 0

        // Extract appendix from the new track name if it exists
        regex.find(track.name)?.let { matchResult ->
            trackAppendix = matchResult.value.filter { it.isDigit() }.toIntOrNull() ?: 0
        }

        val baseTrackName = track.name.replace(Regex("\\s*\\(\\d+\\)$"), "")

        var highestAppendix = 0
        var count = 0
        yourTracks.forEach { existingTrack ->
            val baseExistingTrackName = existingTrack.name.replace(Regex("\\s*\\(\\d+\\)$"), "")
            var existingAppendix = 0

            // Extract appendix from the existing track name if it exists
            regex.find(existingTrack.name)?.let { matchResult ->
                existingAppendix = matchResult.value.filter { it.isDigit() }.toIntOrNull() ?: 0
            }

            if (baseTrackName == baseExistingTrackName) {
                count++
                highestAppendix = maxOf(existingAppendix, maxOf(count, trackAppendix))
            }
        }
        // Without any stored track of the same base name the name is left as it is, appendix
        // included.
        if (highestAppendix != 0) {
            track.name = baseTrackName + " (" + (highestAppendix + 1) + ")"
        }
        return track
    }

    open fun onSettingsChanged() {}

    /**
     * The map configurations offered for selection, without ".json"; a profile picks one of them by
     * index through onTabChanged.
     */
    open fun getSelectableItems(): List<String> {
        return listOf(mapName)
    }

    /**
     * Rebuilds the action bar after a profile changed which buttons are shown.
     */
    open fun onCustomizeMenu() {
        runOnUiThread { refreshActionButtons(false) }
    }

    /**
     * Called after map-object layers were switched on or off: the map is redrawn. Returns whether
     * the map takes touches.
     */
    fun isInteractive(): Boolean {
        // Each call also triggers a layer-change recompute and the onLayersChanged hook.
        runOnUiThread { mapView.recompute(addMapbar = false, message = "layers changed") }
        onLayersChanged()
        // The persisted touch flag, which also makes getPois return nothing when false.
        return touchEnabled
    }

    open fun onBeforeMapObjectTouched() {}

    /**
     * Stores a track finished in the editor. The placeholder name "SETPLEASE" becomes "<name at
     * first point> - <name at last point>", the edited track replaces every shown track, and the
     * edit selection is cleared. Tracks of more than two points are then recomputed and opened in
     * the expanded track panel.
     */
    override fun onTrackEdited(track: Track) {
        setOutdoorVisibility(false)
        if (mapView.trackToEdit?.name == "SETPLEASE") {
            // Needs nameObjects, which is loaded in the background after onCreate.
            val firstPoint = nameObjects.nameAt(mapView.trackToEdit!!.trackpoints.first().coor)
            val lastPoint = nameObjects.nameAt(mapView.trackToEdit!!.trackpoints.last().coor)
            mapView.trackToEdit?.name = "$firstPoint - $lastPoint"
        }

        if (mapView.tracks.isNotEmpty()) {
            // Clearing the list leaves the edited track as the only shown track.
            mapView.tracks.clear()
            mapView.tracks.add(0, mapView.trackToEdit!!)
            mapView.tracks[0].elevations.clear()
        } else {
            mapView.tracks.add(0, mapView.trackToEdit!!)
        }
        trackEdited = true
        // Stored as the track panel's changes are (updateTrack inserts a track not stored yet).
        mapDAO.updateTrack(mapView.tracks[0])
        mapView.trackToEdit = null
        mapView.selectedTPClicked = null
        mapView.selectedTPColored = null

        // The size check uses the track passed in, not the stored copy in slot 0; two points or
        // fewer stop after storing.
        if (track.trackpoints.size <= 2) {
            return
        }
        mapView.tracks[0].resetComputation()
        mapView.recompute(message = "finished edit")
        showFragment(TrackEditFragment())
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    open fun getTopInset(): Int {
        return 0
    }

    open fun onSearchMenu() {}

    /**
     * Builds the six action buttons in a fixed order that becomes their order in the bar. Search
     * and information are shown by default, the rest only once saved as favourites; view ids are
     * generated at runtime, so buttons are always looked up by name, never by a fixed id.
     */
    open fun setupActionButtons() {
        val searchItem = MapMenuItem("search", AppStrings.search, DrawableIds.search, View.generateViewId(), onClickListener = {
            logInfo { "Action: search" }
            showFragment(SearchFragment())
        })
        searchItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + searchItem.name, true)
        actionButtons.add(searchItem)

        val setPoiItem = MapMenuItem("setpoi", AppStrings.setPoi, DrawableIds.poi, View.generateViewId(), onClickListener = {
            logInfo { "Action: set poi" }
            var poiName = nameObjects.nameAt(mapView.center)
            val isGenericName: Boolean
            if (poiName == "") {
                // Without a known place name the point is called "POI" plus the formatted current
                // date, and a place name is looked up later.
                poiName = "POI " + GeoUtils.formatDate(Date())
                isGenericName = true
            } else {
                isGenericName = false
            }
            val altitude = DhmElevation.getAltitude(GeoUtils.wgsToProjection(mapView.center, DhmElevation.mapType))
            val poiHeight = if (altitude < 1f) SrtmTileCache.getAltitude(mapView.center) else altitude
            val poi = Waypoint(
                coor = mapView.center,
                elevation = poiHeight,
                name = poiName,
                timestamp = Date().time,
            )
            mapDAO.insertWaypoint(poi)
            reloadPois()
            mapView.recompute(addMapbar = false, message = "reload pois")
            val fragment = WaypointFragment()
            fragment.waypoint = poi
            showFragment(fragment)
            if (!mapView.isMapCh && isGenericName) {
                // SetPoiNameCoroutine stores the place name and shows it in the panel.
                CoroutineScope(Dispatchers.IO).launch { nameWaypointAfterPlace(poi.pointId.toLong(), fragment) }
            }
        })
        setPoiItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + setPoiItem.name, false)
        actionButtons.add(setPoiItem)

        val measureItem = MapMenuItem("measure", AppStrings.measure, DrawableIds.measure, View.generateViewId(), onClickListener = {
            mapView.startMeasuring()
            setOutdoorVisibility(false)
            val fragment = InfoSheetFragment()
            fragment.mainText = getString(AppStrings.measureTitle)
            fragment.subText = getString(AppStrings.measureHint)
            showFragment(fragment)
        })
        measureItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + measureItem.name, false)
        actionButtons.add(measureItem)

        // The first click also puts the button in the bar so its icon can change; further clicks
        // resume a paused recording, start a new one or ask whether to pause or stop.
        val recordItem = MapMenuItem("record", AppStrings.record, DrawableIds.record, View.generateViewId(), onClickListener = {
            val recordButton = actionButtons.last { it.name == "record" }
            if (!recordButton.isToggled) {
                recordButton.isToggled = true
                refreshActionButtons(true)
            }
            if (recordingPaused) {
                resumeRecording()
            } else if (!recording) {
                startRecording()
            } else {
                showDiscardDialog()
            }
            logInfo { "Action: record" }
        })
        recordItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + recordItem.name, false)
        actionButtons.add(recordItem)

        // Starts drawing a new track by hand after clearing the shown tracks; the result arrives
        // through onTrackEdited.
        val manualRecordItem = MapMenuItem("manualrecord", AppStrings.manualRecord, DrawableIds.manualRecord, View.generateViewId(), onClickListener = {
            mapView.tracks.clear()
            mapView.startEditingNewTrack(true)
            setOutdoorVisibility(false)
            mapView.recompute(message = "manual record")
            val fragment = InfoSheetFragment()
            fragment.mainText = getString(AppStrings.manualRecord)
            fragment.subText = getString(AppStrings.manualRecordHint)
            showFragment(fragment)
        })
        manualRecordItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + manualRecordItem.name, false)
        actionButtons.add(manualRecordItem)

        val informationItem = MapMenuItem("information", AppStrings.information, DrawableIds.information, View.generateViewId(), onClickListener = {
            logInfo { "Action: information" }
            showFragment(MapFragment())
        })
        informationItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + informationItem.name, true)
        actionButtons.add(informationItem)

        // Navigation is only toggled while a track is shown: turning it on switches to LOCATION
        // mode, turning it off to OFF. With no track it is just switched off.
        val naviItem = MapMenuItem("navi", AppStrings.navigation, DrawableIds.navigation, View.generateViewId(), onClickListener = {
            logInfo { "Action: navigation" }
            val naviButton = actionButtons.last { it.name == "navi" }
            if (!naviButton.isToggled) {
                naviButton.isToggled = true
                refreshActionButtons(true)
            }
            if (mapView.tracks.isNotEmpty()) {
                navigationActive = !navigationActive
                setMapMode(if (navigationActive) MapMode.LOCATION else MapMode.OFF)
                updateMapModeIcon()
                applyMapMode()
            } else {
                navigationActive = false
            }
            updateNaviButton()
        })
        naviItem.isToggled = sharedPreferences.getBoolean("isActionFavorite." + naviItem.name, false)
        actionButtons.add(naviItem)
    }

    /**
     * Applies LOCATION mode in the same three steps the other mode changes use.
     */
    fun startLocationMode() {
        setMapMode(MapMode.LOCATION)
        updateMapModeIcon()
        applyMapMode()
    }

    override fun onListSelection(selectListElements: Array<Int>, index: Int) {}

    open fun onTrackViewChanged() {}

    /**
     * Starts a new recording. Missing location and then notification permissions are requested
     * first with recordRequestCode, and each grant re-enters this method. With both granted, a new
     * track named "Track" plus the date is shown in slot 0 and registered with the location
     * controller as callback and location target.
     */
    fun startRecording() {
        // Any planned route is dropped when recording starts.
        mapView.goals = null
        mapView.start = null
        if (!hasLocationPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), recordRequestCode)
            }
        } else if (!hasNotificationPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), recordRequestCode)
            }
        } else {
            recording = true
            recordingPaused = false

            val selectedTrack = Track()
            // Only the "other" and "BWM" app modes set a track colour here.
            if (getAppMode() == "other" || getAppMode() == "BWM") {
                selectedTrack.color = Color.parseColor("#FF0000F2")
            }
            val timeNow = System.currentTimeMillis()
            selectedTrack.timestamp = timeNow
            selectedTrack.name = "Track " + GeoUtils.formatDate(Date(timeNow))

            PlayLocationController.getOrCreateInstance().callback = selectedTrack
            if (mapView.tracks.isNotEmpty()) {
                mapView.tracks[0] = selectedTrack
            } else {
                mapView.tracks.add(0, selectedTrack)
            }
            PlayLocationController.getOrCreateInstance().requestLocationUpdates(selectedTrack, false)
            updateRecordButton()
        }
    }

    /**
     * Returns the whole waypoint list whatever centre and range are asked for, or nothing while
     * touch is disabled.
     */
    override fun getPois(centerPosition: PointF, range: PointF): List<Any> {
        logDebug { "Touchable objects requested at $centerPosition, range $range" }
        if (!touchEnabled) {
            return emptyList()
        }
        return pois
    }

    /**
     * Linear step from current towards target. Example: target 90, current 0 and factor 0.33 give
     * 29.7.
     */
    open fun interpolate(target: Float, current: Float, factor: Float): Float {
        return current + factor * (target - current)
    }

    /**
     * Callable from any thread; the fragment is replaced on the UI thread.
     */
    fun showFragment(fragment: Fragment) {
        runOnUiThread {
            replaceFragment(fragment)
        }
    }

    /**
     * Routes from the start through each goal in order on an IO thread, leg by leg, and joins the
     * legs into one point list. A leg that returns null or fewer than two points discards the
     * whole route. The result, or null, is handed to addRouteTrack on the main thread.
     */
    fun startRoutePlanning(weightedMinClimb: Double = 0.0, noNodeType: Int = 0, addNodeBonus: Boolean = false, maxSteps: Int = 500000) {
        if (mapView.start == null) {
            return
        }
        val goals = mapView.goals
        // Requires a start and at least one goal; otherwise nothing is planned and the flag stays
        // unchanged.
        if (goals != null && goals.isNotEmpty()) {
            routePlanning = true
            // Shares the importJob field with imports, so the field then refers to this routing
            // job.
            importJob = launch {
                var lastGoal = PointF(mapView.start!!.x, mapView.start!!.y)
                var result: MutableList<TrackPoint>? = null
                val router = Router(mapView)
                // Iterates over a copy, so changes to the goal list during routing do not affect
                // this run.
                for (goal in mapView.goals!!.toList()) {
                    val partialResult = router.findRoute(lastGoal, goal, maxSteps, weightedMinClimb = weightedMinClimb, noNodeType = noNodeType, addNodeBonus = addNodeBonus)?.map { TrackPoint(0, false, it, 0f, 0L) }?.toMutableList()
                    if (partialResult == null || partialResult.size < 2) {
                        result = null
                        break
                    }
                    if (result == null) {
                        result = partialResult
                    } else {
                        result.addAll(partialResult)
                    }
                    lastGoal = goal
                }
                // After a via insertion, or when routing failed, goals go back to the snapshot;
                // with no snapshot and a failed route this sets goals to null.
                if (mapView.goalsOld != null || result == null) {
                    mapView.goals = mapView.goalsOld
                }
                mapView.goalsOld = null
                // The route becomes the first track, named and stored (RouteCalculationCoroutine).
                withContext(Dispatchers.Main) { addRouteTrack(result?.map { it.coor }) }
            }
            // The flag is cleared after 2 seconds whether or not routing has finished.
            Handler(Looper.getMainLooper()).postDelayed({
                routePlanning = false
            }, 2000L)
        }
    }

    /**
     * The launch intent's file is imported once the map is ready to show it; failures are only
     * logged.
     */
    override fun onMapLoaded() {
        try {
            importIntent(intent)
        } catch (ex: Exception) {
            logWarn { "Exception while trying to import an Intent: " + (intent.data?.toString() ?: "with no data") }
        }
    }

    open fun onNoTracks() {
        logInfo { "No tracks stored" }
    }

    /**
     * Measurement text only reaches the panel when the measurement fragment is showing.
     */
    override fun onMeasurement(measurementString: String) {
        val fragment = contentFragment()
        if (fragment is MeasurementFragment) {
            fragment.setMeasurement(measurementString)
        }
    }

    /**
     * The map data is loaded only when MapDownloader allows network use.
     */
    open fun startMapDownload() {
        if (MapDownloader.checkNetworkAllowed(true)) {
            MapDataLoader(mapView, StoragePaths.getImportDir(this)!!).load()
        }
    }

    /**
     * Switches location off fully and also closes the drawer, so imports started from the menu
     * leave the map free.
     */
    fun disableLocation() {
        setMapMode(MapMode.OFF)
        applyMapMode()
        updateMapModeIcon()
        mDrawerLayout.closeDrawer(GravityCompat.START)
    }

    open fun getBackCallback(): OnBackPressedCallback {
        return backCallback
    }

    /**
     * Opens the matching panel for a chosen object: map objects and waypoints get info panels, a
     * track becomes the shown track, route markers and layers go to their own handlers, and other
     * types such as a track id are ignored.
     */
    open fun onObjectSelected(touchedObject: Any) {
        val fragment: Fragment
        when (touchedObject) {
            is PointObjectFull -> {
                val infoFragment = MapObjectInfoFragment()
                fragment = infoFragment
                infoFragment.selectedMapObject = touchedObject
            }
            is Waypoint -> {
                val waypointFragment = WaypointFragment()
                fragment = waypointFragment
                waypointFragment.waypoint = touchedObject
            }
            is Track -> {
                if (mapView.tracks.isNotEmpty()) {
                    mapView.tracks[0] = touchedObject
                } else {
                    mapView.tracks.add(0, touchedObject)
                }
                showFragment(TrackEditFragment())
                return
            }
            is MapView.TouchPoint -> {
                logDebug { "Touched $touchedObject" }
                handleTouchPoint(touchedObject)
                return
            }
            is MapObjects -> {
                onBeforeMapObjectTouched()
                onMapObjectTouched(touchedObject)
                return
            }
            else -> return
        }
        showFragment(fragment)
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}

    /**
     * When the location controller's request (identified by its request code) returns OK, the
     * current map mode is applied again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == PlayLocationController.withActivity(this).requestCode && resultCode == RESULT_OK) {
            applyMapMode()
        }
    }

    /**
     * Leads to the same handling as the callback registered in onCreate.
     */
    override fun onBackPressed() {
        handleBackPress()
    }

    /**
     * In "BWM" app mode the superclass is not called.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        logInfo { "Configuration changed" }
        if (getAppMode() != "BWM") {
            super.onConfigurationChanged(newConfig)
        }
    }

    /**
     * Set-up order matters: the startup hook runs before the layout, preferences are loaded before
     * the touch flag and map mode are restored, and the database is opened before waypoints and
     * the current track are read.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installStartupHook()
        setContentView(LayoutRes.activityMap)

        // Uses the same file name as the platform's default shared preferences.
        sharedPreferences = getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
        touchEnabled = sharedPreferences.getBoolean(getString(AppStrings.prefTouchEnabled), true)
        val mapModeIndex = sharedPreferences.getInt(getString(AppStrings.prefMapMode), 0)
        // A stored index outside the enum's range throws here.
        setMapMode(MapMode.values()[mapModeIndex])

        mapDAO = TrackDatabase.instance
        mapDAO.open(this)
        reloadPois()

        mapView = findViewById(ViewIds.mapView)
        MapDownloader.mapView = mapView
        locationButton = findViewById(ViewIds.locationButton)
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val currTrack = sharedPreferences.getInt(getString(AppStrings.prefCurrentTrack), -1)
        if (mapView.tracks.isEmpty()) {
            // A stored id of -1 means no current track.
            mapView.tracks = if (currTrack == -1) ArrayList() else mutableListOf(mapDAO.getTrack(currTrack))
        } else {
            mapView.tracks[0] = if (currTrack == -1) Track() else mapDAO.getTrack(currTrack)
        }

        val sdkVersion = Build.VERSION.SDK_INT
        if (sdkVersion >= Build.VERSION_CODES.R) {
            // From Android R the status bar is hidden through the insets controller, earlier
            // through the full-screen window flag.
            window.insetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        bottomSheetBehavior = BottomSheetBehavior.from(findViewById<LinearLayout>(ViewIds.bottomSheet))
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
        bottomSheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                onTopBarUpdate()
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    runOnUiThread {
                        // Hiding the panel swaps in an empty Fragment and reapplies display
                        // preferences.
                        showFragment(Fragment())
                        applyPreferences()
                    }
                }
            }
        })

        mDrawerLayout = findViewById(ViewIds.drawerLayout)
        // Locked closed, the drawer cannot be swiped open; only the menu button opens it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        mDrawerLayout.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                onTopBarUpdate()
            }
        })

        navigationView = findViewById(ViewIds.navigationView)
        // Each entry keeps its icon's own colours.
        navigationView.itemIconTintList = null
        navigationView.setNavigationItemSelectedListener { item ->
            onNavigationItemClicked(item)
        }
        locationButton.setOnClickListener {
            cycleMapMode()
        }
        findViewById<ImageButton>(ViewIds.menuButton).setOnClickListener {
            onMenuButtonClick()
        }

        setupActionButtons()

        val exportDir = StoragePaths.getExportDir(this)
        // A stored null name falls back to "CH_Landeskarte".
        mapName = sharedPreferences.getString(getString(AppStrings.prefMapName), mapName) ?: "CH_Landeskarte"
        mapView.setup(this, mapName + ".json", this, exportDir.absolutePath)
        // The saved centre and scale are restored, with getDefaultCenter and getDefaultScale used
        // when none is stored.
        mapView.setCenterAndScale(
            PointF(sharedPreferences.getFloat("lat", getDefaultCenter().x), sharedPreferences.getFloat("lon", getDefaultCenter().y)),
            sharedPreferences.getInt("mapScale", getDefaultScale())
        )
        sheetNameIndex = SheetNameIndex()
        sheetNameIndex.initForMapView(mapView)

        // The geo-names layer is opened and downloaded off the main thread; nameObjects is
        // assigned inside this block.
        lifecycleScope.launch(Dispatchers.IO) {
            nameObjects = MapObjects(this@MapActivity, getGeoNamesDbName(), getString(AppStrings.geoNames), "")
            if (nameObjects.open(mapView, MapView.Projection.MERCATOR, StoragePaths.getImportDir(this@MapActivity))) {
                nameObjects.download()
            }
        }
        if (mapDAO.tracks.isEmpty()) {
            onNoTracks()
        }
        // When new terrain data arrives, the visible panel and the elevation arc are refreshed.
        DhmElevation.downloadCallback = {
            val fragment = contentFragment()
            if (fragment is MapFragment) {
                fragment.updateInfoText()
            } else if (fragment is TrackEditFragment) {
                fragment.updateTrackGraph()
            }
            updateElevationArc(mapView.center)
        }
        SrtmTileCache.messageProvider = {
            val fragment = contentFragment()
            if (fragment is MapFragment) {
                fragment.updateInfoText()
            } else if (fragment is TrackEditFragment) {
                fragment.updateTrackGraph()
            }
            updateElevationArc(mapView.center)
        }
        // On Android Q and later back handling goes through the dispatcher callback.
        if (sdkVersion >= Build.VERSION_CODES.Q) {
            onBackPressedDispatcher.addCallback(this, getBackCallback())
            getBackCallback().isEnabled = true
        }
        StoragePaths.init(this)
    }

    /**
     * Each layer's database is closed before the activity is torn down.
     */
    override fun onDestroy() {
        for (mapObject in mapView.mapObjectsList.values) {
            mapObject.closeDatabase()
        }
        super.onDestroy()
    }

    /**
     * Keeps the intent for restoreLastKml and moves a shared stream into the data field. Supported
     * file types are imported, with errors logged; generic binary data is sniffed by
     * importIntentData. Other types and intents without a type only reach the superclass.
     */
    override fun onNewIntent(intent: Intent) {
        lastIntent = intent
        if (intent.action == Intent.ACTION_SEND) intent.data = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        if (intent.data != null) {
            val type = contentResolver.getType(intent.data!!)
            if (type != null) {
                when (type) {
                    "application/gpx",
                    "application/zip",
                    "application/vnd.google-earth.kmz",
                    "application/gpx+xml",
                    "application/octet-stream",
                    "application/vnd.google-earth.kml+xml" -> {
                        try {
                            importIntent(intent)
                        } catch (ex: Exception) {
                            Log.e("spmimport", "import intent failed: $ex")
                        }
                    }
                    else -> {
                        super.onNewIntent(intent)
                        return
                    }
                }
            }
        }
        super.onNewIntent(intent)
    }

    /**
     * The tile cache's LRU is disabled while paused, and the id of the track in slot 0 (or -1) is
     * stored for the next onCreate.
     */
    override fun onPause() {
        super.onPause()
        mapView.tileHandler.isLruAllowed = false
        // The shown track is shown again at the next start (onCreate reads it).
        sharedPreferences.edit().putInt(getString(AppStrings.prefCurrentTrack), mapView.tracks.firstOrNull()?.id ?: -1).apply()
    }

    /**
     * Only the first result decides. Example: for the location request that is the fine-location
     * entry, so granting only coarse location does not start tracking.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (grantResults.isNotEmpty()) {
            val result = grantResults[0]
            if (result == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == locationRequestCode) {
                    startLocationTracking()
                } else if (requestCode == recordRequestCode) {
                    startRecording()
                } else if (requestCode == miscRequestCode && result == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Rebuilds the action bar each time the screen returns, so changes from another screen or
     * profile show up.
     */
    override fun onResume() {
        refreshActionButtons(false)
        mapView.tileHandler.isLruAllowed = true
        super.onResume()
    }

    /**
     * Only rotation-vector events update the angles, but the compass view refreshes for every
     * event. orientationAngles[0] becomes the heading.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
            SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix)
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
        }
        updateCompassView()
    }

    /**
     * Reconnects to the location service. If the controller still holds a track, a recording from
     * before is running: it is shown in slot 0 and recording is set again. The map mode is
     * reapplied unless OFF, and the first following fix may recenter again.
     */
    override fun onStart() {
        PlayLocationController.withActivity(this).bindService(this)
        val track = PlayLocationController.withActivity(this).callback
        if (track != null) {
            // a recording is running in the background
            recording = true
            if (mapView.tracks.isNotEmpty()) {
                mapView.tracks[0] = track
            } else {
                mapView.tracks.add(0, track)
            }
        }
        PlayLocationController.withActivity(this).addDelegate(this)
        if (mapMode != MapMode.OFF) {
            updateMapModeIcon()
            applyMapMode()
        }
        applyPreferences()
        super.onStart()
        firstFix = true
    }

    /**
     * While recording, the delegate and sensor stay registered; detaching from and unbinding the
     * location service happen in every case.
     */
    override fun onStop() {
        if (!recording) {
            PlayLocationController.withActivity(this).removeDelegate(this)
            sensorManager.unregisterListener(this)
        }
        PlayLocationController.withActivity(this).detach(this)
        PlayLocationController.withActivity(this).unbindService(this)
        super.onStop()
        firstFix = true
    }

    /**
     * Trims the tile cache only when its LRU is active and holds more than one tile. Moderate and
     * background levels use the normal trim, low uses the low trim, and critical or complete uses
     * the critical trim followed by the emergency trim.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Log.d("SPMMemorySize", "level:$level, is running: " + if (mapView.tileHandler.isReady) "true" else "false")
        if (mapView.tileHandler.isLruActive && mapView.tileHandler.lruCache.size() > 1) {
            val tileHandler = mapView.tileHandler
            when (level) {
                TRIM_MEMORY_RUNNING_MODERATE -> {
                    tileHandler.onMemoryPressure(tileHandler.normalLevel)
                }
                TRIM_MEMORY_RUNNING_LOW -> {
                    tileHandler.onMemoryPressure(tileHandler.lowLevel)
                }
                TRIM_MEMORY_RUNNING_CRITICAL, TRIM_MEMORY_COMPLETE -> {
                    tileHandler.onMemoryPressure(tileHandler.criticalLevel)
                    val curTime = System.currentTimeMillis()
                    // keep the map while an operation is active, at most once every 3 seconds
                    if (mapView.isRecomputing && curTime - lastTrimTime > 3000L) {
                        // Example: during a recompute, a critical trim at t=0 skips the emergency
                        // step; another at t=1 s (1000 ms, not over 3000) applies it.
                        lastTrimTime = curTime
                        return
                    }
                    tileHandler.onMemoryPressure(tileHandler.emergencyLevel)
                }
                TRIM_MEMORY_UI_HIDDEN, TRIM_MEMORY_BACKGROUND, TRIM_MEMORY_MODERATE -> {
                    tileHandler.onMemoryPressure(tileHandler.normalLevel)
                }
                else -> return
            }
        }
    }


    /**
     * Used after a GPX import from importIntentData: centres on the returned waypoint position, or
     * otherwise zooms to the shown tracks.
     */
    private fun centerOnResult(that: MapActivity, insertedCenter: PointF?) {
        that.reloadPois()
        if (insertedCenter != null) that.mapView.center =
            PointF(insertedCenter.x, insertedCenter.y)
        else if (that.mapView.tracks.isNotEmpty()) GeoUtils.zoomToTrack(
            that.mapView.tracks,
            that
        )
    }

    private fun centerOnLocation(that: MapActivity, loc: Waypoint) {
        that.mapView.center = loc.coor
    }

    /**
     * Reports an archive's total and resets the counter so later single-file imports give their
     * own feedback again. Example: one preset plus 3 extracted files gives 4, shown as "3
     * Tracks/Waypoints ...".
     */
    private fun showImportSummary(that: MapActivity) {
        Toast.makeText(
            that,
            (that.pendingImports - 1).toString() + " Tracks/Waypoints " + that.getString(AppStrings.importedSuffix),
            Toast.LENGTH_LONG
        ).show()
        that.pendingImports = 0
    }

    /**
     * Extracts .kml entries to cache/kmz and .gpx entries to cache/gpx, keeping each entry's path,
     * and ignores other entries. Each extracted file raises pendingImports, so all KML files and
     * then all GPX files are imported without per-file feedback, and one summary is posted to the
     * main thread at the end.
     */
    private suspend fun CoroutineScope.importZip(inputStream: InputStream, that: MapActivity) {

        that.disableLocation()

        val filesDir = that.applicationContext.cacheDir

        val kmlFiles = ArrayList<String>()
        val gpxFiles = ArrayList<String>()
        val kmzDir = File(filesDir, "kmz")
        kmzDir.parentFile?.mkdirs()
        var gpxDir = File(filesDir, "gpx")
        gpxDir.parentFile?.mkdirs()

        ZipInputStream(BufferedInputStream(inputStream)).use { zipInputStream ->
            var entry: ZipEntry?


            while (zipInputStream.nextEntry.also { entry = it } != null) {


                if (entry!!.name.endsWith(".kml")) {
                    val fileName = "kmz/" + entry!!.name
                    // Entries that would be written outside the cache directory are skipped
                    if (!File(filesDir, fileName).canonicalPath.startsWith(filesDir.canonicalPath + File.separator)) continue
                    kmlFiles.add("${filesDir}/$fileName")
                    that.pendingImports++
                    var newFile = File(filesDir, fileName)
                    newFile.parentFile?.mkdirs()
                    // copyTo stops at the end of the current entry, because ZipInputStream reports
                    // end of stream there.
                    FileOutputStream(newFile).use { fileOutputStream ->
                        zipInputStream.copyTo(
                            fileOutputStream
                        )
                    }
                } else if (entry!!.name.endsWith(".gpx")) {

                    var fileName = "gpx/" + entry!!.name
                    // Entries that would be written outside the cache directory are skipped
                    if (!File(filesDir, fileName).canonicalPath.startsWith(filesDir.canonicalPath + File.separator)) continue

                    gpxFiles.add("$filesDir/$fileName")

                    that.pendingImports++
                    var newFile = File(filesDir, fileName)
                    newFile.parentFile?.mkdirs()
                    FileOutputStream(newFile).use { fileOutputStream ->
                        zipInputStream.copyTo(
                            fileOutputStream
                        )
                    }
                }

            }

        }
        for (path in kmlFiles) {
            val fileInputStream = FileInputStream(path)
            that.importKml(fileInputStream)
            fileInputStream.close()
        }
        for (path in gpxFiles) {
            val fileInputStream = FileInputStream(path)
            log(StartingGpxLog)
            val sb = StringBuilder()
            // readLine drops line breaks, so the lines are joined directly into one text.
            BufferedReader(InputStreamReader(fileInputStream)).use { br: BufferedReader ->
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    sb.append(line)
                }
                fileInputStream.close()
            }
            val xmlFile = sb.toString()
            log(GpxReadyLog)
            // The name only has to end in "gpx" for importData to parse the text as GPX.
            that.importData("Something.gpx", xmlFile)

        }
        val handler = Handler(Looper.getMainLooper())

        handler.post { showImportSummary(that) }
    }

    /**
     * Imports intent data whose type was not recognised. ZIP and KMZ types are unzipped; anything
     * else is classified from its first lines unless fileType is already set, and then read again
     * from a new stream. GPX, KML and LOC content is imported; "xol" has no branch, so nothing is
     * imported for it.
     */
    private suspend fun CoroutineScope.importIntentData(
        intent: Intent,
        that: MapActivity,
        mimeType: String,
        fileType: ObjectRef<String?>
    ) {

        val intentData = intent.data
        if (intentData == null) {
            log(NullIntentDataLog)
            return
        }
        try {
            val inputStream = that.contentResolver.openInputStream(intentData)
            if (inputStream != null) {

                if (mimeType == "application/vnd.google-earth.kmz" || mimeType == "application/zip") {

                    Log.v(
                        "smma",
                        "kmz detected - lets unzip it"
                    )
                    // Never read from; only closed together with the source stream
                    val outerZipStream = ZipInputStream(BufferedInputStream(inputStream))
                    try {
                        // The archive is read from the original stream; the closes and the bar
                        // hiding run even when extraction fails.
                        importZip(inputStream, that)
                    } finally {
                        outerZipStream.close()
                        inputStream.close()
                        that.mapView.hideMessageBar()
                    }
                    return

                } else {

                    val fileHead =
                        BufferedReader(InputStreamReader(inputStream)).use { br: BufferedReader ->
                            var line: String?
                            val sb = StringBuilder()
                            var i = 0
                            // readLine runs before the counter check, so at most three lines are
                            // kept. Example: a file whose first lines mention "kml" is classed as
                            // kml.
                            while (br.readLine().also { line = it } != null && i < 3) {
                                sb.append(line)
                                i++
                            }
                            // The stream is closed here, so the content is read again from a new
                            // stream below.
                            inputStream.close()
                            sb.toString()
                        }

                    if (fileType.element == null) {
                        // The checks run in this order, so content with both "gpx" and "kml" in
                        // its first lines counts as GPX, and "overlay" wins over "kml".
                        fileType.element = if (fileHead.contains("gpx")) "gpx"
                        else if (fileHead.contains("overlay")) "xol"
                        else if (fileHead.contains("kml")) "kml"
                        else if (fileHead.contains("loc")) "loc"
                        else null
                    }
                    fileType.element?.let { ftype ->
                        val fileStream = that.contentResolver.openInputStream(intentData)
                        Log.v(
                            "smma",
                            "Main detected $ftype file"
                        )
                        when (ftype) {
                            "gpx" -> {
                                var insertedCenter: PointF?
                                log(StartingGpxParseLog)
                                val sb = StringBuilder()
                                BufferedReader(InputStreamReader(fileStream)).use { br: BufferedReader ->
                                    var line: String?
                                    while (br.readLine().also { line = it } != null) {
                                        sb.append(line)
                                    }
                                    fileStream?.close()
                                }
                                val xmlFile = sb.toString()
                                log(GpxReadyParseLog)
                                insertedCenter = that.importData("Something.gpx", xmlFile)
                                val handler = Handler(Looper.getMainLooper())

                                // Centering runs on the main thread one second after the import,
                                // using the center returned by importData.
                                handler.postDelayed(
                                    {
                                        centerOnResult(that, insertedCenter)
                                    },
                                    1000
                                )

                            }

                            "kml" ->
                                fileStream?.let { iStream ->
                                    that.importKml(iStream)
                                    iStream.close()
                                }
                            "loc" -> fileStream?.let { iStream ->
                                var insertedLoc: Waypoint? = null
                                // A LOC file yields at most one waypoint; it is stored, the map
                                // centres on it after 2 seconds and a toast confirms it.
                                insertedLoc = TrackImporter().parseLoc(iStream)
                                insertedLoc?.let {
                                    that.mapDAO.insertWaypoint(it)
                                    that.reloadPois()
                                    val handler = Handler(Looper.getMainLooper())
                                    handler.postDelayed(
                                        {
                                            centerOnLocation(that, it)
                                        },
                                        2000
                                    )
                                    val added = "1 waypoint ${that.getString(AppStrings.importedSuffix)}"
                                    withContext(Dispatchers.Main) {
                                        that.showToast(added)
                                    }

                                }
                                iStream.close()
                            }
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            // Failures are only logged; the message bar is hidden in every case below.
            Log.e("import", "File to import not found")
        } catch (ex: Exception) {
            Log.e("import", "Exception in import: $ex")
        }
        that.mapView.hideMessageBar()
    }


    /**
     * Caches each ground overlay's image to a local file and adds the overlay to the map drawings.
     * Overlays with a north edge of 0 are skipped; the first failure ends the loop, and overlays
     * added before it stay. drawKml and drawSwissKml later replace the whole drawing list.
     */
    private fun cacheGroundOverlays(
        reader: TrackImporter.KmlReader,
        that: MapActivity,
        insertedCenter: ObjectRef<PointF?>
    ) {
        try {
            for (ov in reader.overlays) {
                if (ov.north == 0f) {
                    continue
                }

                val tempFile = ImageUtils.cacheImage(that.applicationContext, ov.imageURL, ov.name)

                ov.imagePath = tempFile.path
                that.mapView.mapBuffer?.drawings!!.add(ov)
                insertedCenter.element = ov.center
            }
        } catch (e: Exception) {
            Log.d("KML", "failed to get Ground-overlay Data")
        }
    }



    /**
     * Log message providers as Function0 objects, so the text is only built when it is used.
     */
    internal object DefaultDataMessage: Function0<String> {
        override fun invoke(): String {
            return "Default-data allgemein"
        }
    }
    internal object LongpressMessage: Function0<String> {
        override fun invoke(): String {
            return "Got longpress"
        }
    }
    /**
     * Works only for a MapView.TouchPoint; any other argument makes the cast throw when the
     * message is built.
     */
    internal class TouchedTagMessage(val point: Any): Function0<String> {
        override fun invoke(): String {
            return "Touched tag: ${(point as MapView.TouchPoint).type}, ${point.coor.x}, ${point.coor.y}"
        }
    }
    internal object ConfigChangedMessage: Function0<String> {
        override fun invoke(): String {
            return "Configration changed"
        }
    }


    /**
     * Implements all four drawer callbacks with empty bodies, so an instance reacts to no drawer
     * event.
     */
    class DrawerStateListener : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            // Do nothing
        }

        override fun onDrawerOpened(drawerView: View) {
            // Do nothing
        }

        override fun onDrawerClosed(drawerView: View) {
            // Do nothing
        }

        override fun onDrawerStateChanged(newState: Int) {
            // Do nothing
        }
    }


}
