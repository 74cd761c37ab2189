/*
 * Shows an info panel for one map point in a bottom sheet. The panel holds a title with the map
 * level and zoom percentage, projected coordinates with altitude, a place name, the WGS position
 * and a map sheet name. moveTo sets the shared center field and starts fetchInfoAt, which resolves
 * a name on an IO coroutine and then calls updateInfoText on the main thread. The running and
 * redrawPending flags collapse overlapping requests into one follow-up lookup. The share button
 * copies the position to the clipboard and offers QR codes, written as PNG files to the export
 * directory. onCreateView must run before moveTo or updateInfoText, since it assigns mainActivity
 * and the text views.
 */
package app.map.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import app.map.data.R.layout as LayoutRes
import app.map.data.StoragePaths
import app.map.data.R.string as StringRes
import app.map.data.ThemeIds
import app.map.data.R.id as ViewIds
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralsaria.mapslibrary.DhmElevation
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapDownloader
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.SrtmTileCache
import io.github.g0dkar.qrcode.QRCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

/**
 * The fragment is its own CoroutineScope backed by the IO dispatcher, so each launch in
 * fetchInfoAt starts off the main thread.
 */
class MapFragment : Fragment(), CoroutineScope {

    lateinit var titleTextView: TextView
    lateinit var infoTextView: TextView
    lateinit var dhm: DhmElevation
    lateinit var srtm: SrtmTileCache
    /**
     * x holds longitude and y latitude, as the range checks and share strings read them.
     */
    lateinit var center: PointF

    private var redrawPending = false
    private var running = false
    private val scope = CoroutineScope(Dispatchers.IO)
    lateinit var mainActivity: MapActivity
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * The place name from the latest lookup; updateInfoText shows it only when it is longer than
     * one character.
     */
    var note = ""
    /**
     * The latest lookup coroutine, cancelled in onDestroyView.
     */
    private var job : Job = Job()

    private var mapType = MapView.Projection.BEV
    /**
     * lonMin to latMax form an open box in degrees: inside it the panel shows projected
     * coordinates with height-model altitude, outside it raw WGS values with SRTM altitude.
     */
    private var lonMin = 8.3
    private var lonMax = 17.25
    private var latMin = 46.25
    private var latMax = 49.2
    /**
     * The last online result, reused when the local name search finds nothing and no new online
     * lookup is allowed.
     */
    private var lastInfo = ""

    /**
     * Renders code as a QR image into file, overwriting any existing file, and returns the same
     * file so callers can pass it straight to shareFile.
     */
    private fun saveQrCode(file: File, code: String): File {
        FileOutputStream(file).use {
            val content = QRCode(code)
            val qrCode = content.render(50, 25)
            qrCode.writeImage(it)
        }
        return file
    }

    private fun fetchInfoAt(center: PointF) {

        // Only one lookup runs at a time; a request arriving meanwhile is replayed afterwards with the current center
        if (running) {
            redrawPending = true
            return
        }
        running = true

        job = launch {
            note = mainActivity.nameObjects.nameAt(center)
            // An online lookup is made only when the local name search gives fewer than 2
            // characters, the map is not the CH map, and infoFragmentCounter is still 0. The
            // increment below allows one lookup until MapView resets the counter where the map
            // comes to rest at a new place.
            if (!mainActivity.mapView.isMapCh && (note.length < 2) && (mainActivity.mapView.infoFragmentCounter == 0)) {
                val onWifi = MapDownloader.getNetworkType(mainActivity) == MapDownloader.ConnectionType.WIFI
                var onlineNames = mainActivity.sharedPreferences.getString(mainActivity.getString(StringRes.pref_key_online_names),"0")
                // On WiFi the online lookup is always allowed
                if (onWifi) onlineNames = "0"
                // The online lookup runs only when the preference value is "0"; any other value
                // clears the note.
                if (onlineNames == "0") {
                    note = lastInfo
                    note = mainActivity.reverseGeocode(center)
                    lastInfo = note
                    mainActivity.mapView.infoFragmentCounter += 1
                }
                else
                    note = ""
            } else if (!mainActivity.mapView.isMapCh && (note.length < 2)) {
                // When the counter already blocks a new online lookup, the previous online result
                // stays shown.
                note = lastInfo
            }
            // Cleared before the replay check so the recursive fetchInfoAt call below is not
            // itself turned away.
            running = false

            if (redrawPending) {
                redrawPending = false
                // Replays with the fragment's center field rather than the captured parameter, so
                // the newest moveTo position wins; on this path the text updates only after the
                // replayed lookup ends.
                fetchInfoAt(this@MapFragment.center)
            } else {
                withContext(Dispatchers.Main) { updateInfoText() }
            }
        }
    }

    private fun showShareOptions(anchor: View) {
        // y comes first, giving latitude then longitude: a center of x=16.37, y=48.2 yields "48.2,
        // 16.37".
        val clipString = "${mainActivity.mapView.center.y}, ${mainActivity.mapView.center.x}"
        GeoUtils.copyToClipboard(mainActivity, clipString)
        val builder = AlertDialog.Builder(mainActivity, ThemeIds.themeDialog)
        builder.setTitle(getString(StringRes.share_title))
        val options = arrayOf(getString(StringRes.share_geo_qr), getString(StringRes.share_config_qr), getString(StringRes.share_plus_qr))
        // The item index follows the option order: 0 for the geo URI, 1 for the config link, 2 for
        // the grid locator.
        builder.setItems(options) { di, i -> handleShareChoice(di,i) }
        builder.setNeutralButton(getString(StringRes.cancel)) { di, i -> ignoreDialogClick(di,i) }
        val dialog = builder.create()
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * Each branch copies its text to the clipboard, writes the QR PNG and hands it to shareFile;
     * any other index does nothing.
     */
    private fun handleShareChoice(di: DialogInterface, i: Int) {
        val file : File
        when (i) {
            0 -> {
                val file = File("${StoragePaths.getExportDir(mainActivity)}/${StoragePaths.sanitizeFileName("SPM-QR")}.png")
                val geoCode = "geo:${mainActivity.mapView.center.y},${mainActivity.mapView.center.x}"
                GeoUtils.copyToClipboard(mainActivity,geoCode)
                mainActivity.shareFile(saveQrCode(file,geoCode), resources.getString(StringRes.share_qr_code))
            }
            1 -> {
                val file = File("${StoragePaths.getExportDir(mainActivity)}/${StoragePaths.sanitizeFileName("SPM-QR")}.png")
                val code = "spmconfig://${mainActivity.mapName}.json-scale-${mainActivity.mapView.level.mapScale}-lat-${mainActivity.mapView.center.y}-lon-${mainActivity.mapView.center.x}"
                GeoUtils.copyToClipboard(mainActivity,code)
                mainActivity.shareFile(saveQrCode(file,code), resources.getString(StringRes.share_qr_code))
            }
            2 -> {
                file = File("${StoragePaths.getExportDir(mainActivity)}/${StoragePaths.sanitizeFileName("PLUS-QR")}.png")
                val code = GeoUtils.toGridLocator(mainActivity.mapView.center)
                GeoUtils.copyToClipboard(mainActivity,code)
                mainActivity.shareFile(saveQrCode(file,code), resources.getString(StringRes.share_qr_code))
            }
        }
    }
    /**
     * No-op handler for the neutral Cancel button; the dialog closes by itself.
     */
    private fun ignoreDialogClick(di: DialogInterface, i: Int) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED)
    }

    /**
     * A null point falls back to the map view's current center. updateInfoText runs at once with
     * the old note, then again when the lookup finishes.
     */
    fun moveTo(f:PointF?) {
        center = f ?: mainActivity.mapView.center
        fetchInfoAt(center)

        updateInfoText()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?)
    : View? {

        // The cast throws if the host activity is not a MapActivity.
        mainActivity = activity as MapActivity
        val returnView = inflater.inflate(LayoutRes.fragment_info, container, false)
        titleTextView = returnView.findViewById(ViewIds.title_text)
        infoTextView = returnView.findViewById(ViewIds.info_text)
        dhm = DhmElevation
        srtm = SrtmTileCache
        // Must come after the text views are assigned, since updateInfoText writes to them.
        moveTo(mainActivity.mapView.center)
        val share = returnView.findViewById<ImageView>(ViewIds.share_button)
        // The button is made visible only in "SPM" mode; otherwise it keeps the layout's
        // visibility.
        if (mainActivity.getAppMode()=="SPM") share.visibility = View.VISIBLE
        share.setOnClickListener {
            showShareOptions(it)
        }
        return returnView
    }
    override fun onDestroyView() {
        // Stops a pending lookup together with the view.
        if (job.isActive) job.cancel()
        dhm.clearCache()
        super.onDestroyView()
    }

    fun updateInfoText() {

        // A lookup that finishes after the fragment is detached changes nothing.
        if (!isAdded) return

        // zoomScale 1.25 gives "(125%)"; toInt truncates, so 0.999 shows 99%.
        val titleString = mainActivity.mapView.level.getLevelString() + " (" + (100 * mainActivity.mapView.zoomScale).toInt() + "%)"
        titleTextView.text = titleString

        val projected = GeoUtils.wgsToProjection(center,mapType)
        val infoString1 = if (center.x>lonMin && center.x<lonMax && center.y>latMin && center.y<latMax) {
            val proj = if (mapType==MapView.Projection.SWISS) "CH1903" else "UTM"
            // A height-model value below 1 m is treated as missing and replaced by SRTM; if the
            // result is still 0 or less, no altitude is shown.
            var altitude = dhm.getAltitude(projected).roundToInt()
            if (altitude < 1) altitude = srtm.getAltitude(center).roundToInt()
            val altString = if (altitude > 0) "${altitude}m" else ""
            "<b>$proj:</b> E ${projected.x.toInt()} N ${projected.y.toInt()} $altString<br/>"
                } else {
            var altitude = srtm.getAltitude(center)
            // SRTM values at or below -900 count as no data, and then the whole coordinate line is
            // dropped.
            if (altitude > -900) {
                val altString = "${altitude.roundToInt()}m"
                "E ${center.x} N ${center.y} $altString<br/>"
            } else ""
        }
        val infoString2 = if (note.length > 1) "<b>${getString(StringRes.place)}:</b> $note<br>" else ""
        var kartenBlatt = mainActivity.sheetNameIndex.getMapNameAt(center)
        // The sheet name is shown only for the BEV map, or for CH_Landeskarte at scale 25000.
        val infoString3 = if ((kartenBlatt.length > 1) &&
                ((mainActivity.mapName=="BEV") || ((mainActivity.mapName=="CH_Landeskarte") && (mainActivity.mapView.level.mapScale==25000)))
        ) "<b>Kartenblatt:</b> $kartenBlatt" else ""

        // Line order: place, projected coordinates, WGS position, sheet name.
        val infoString = ( infoString2 +
                infoString1 + "<b>WGS:</b> "+ GeoUtils.formatPosition(center, mainActivity.sharedPreferences.getString(resources.getString(StringRes.pref_key_wgs_format),"1") ?: "1") + "<br/>" + infoString3
                )

        // Legacy mode turns the <br/> tags into line breaks and the <b> labels into bold text.
        infoTextView.text = HtmlCompat.fromHtml(infoString, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
