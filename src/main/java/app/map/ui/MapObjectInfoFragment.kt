package app.map.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity
import com.ralsaria.mapslibrary.MapObjects
import app.map.data.R.layout as LayoutRes
import app.map.data.PointObjectFull
import app.map.data.LazyLogger
import app.map.data.R.id as ViewIds
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/**
 * This fragment is used to show a web page with content of the selected point from a mapobjects database.
 */
class MapObjectInfoFragment : Fragment() {
    lateinit var mainActivity: MapActivity
    var selectedMapObject: PointObjectFull? = null
    lateinit var webView: WebView

    /**
     * Spaces are removed because resource names cannot contain them, e.g. "Bus Stop" looks up
     * "BusStop"; any lookup failure falls back to the raw key.
     */
    fun getLocalizedString(key: String): String {
        val k = key.replace(" ", "")
        var ret: String
        try {
            val resourceId = resources.getIdentifier(k, "string", requireContext().packageName)
            ret = getString(resourceId)
        } catch (e: Exception) {
            LazyLogger.error(this) { "AssetController.getString: Resource not found! key:$k  message:${e.message}" }
            ret = key
        }
        return ret
    }

    /**
     * The object itself is not saved; onCreateView rebuilds it from these two keys.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        selectedMapObject?.let {
            outState.putInt("id", it.id)
            outState.putString("mapobjectname", it.mapObjects.dbName)
        }
        super.onSaveInstanceState(outState)
    }

    /**
     * Clears the highlighted object and resets its scale on the map before the parent call.
     */
    override fun onDestroyView() {
        mainActivity.mapView.mapBuffer?.selectedMapObject = null
        mainActivity.mapView.mapBuffer?.selectedMapObjectScale = 1.0f
        mainActivity.mapView.mapBuffer?.invalidate()
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainActivity = activity as MapActivity
        // Inflate the layout for this fragment
        val view = inflater.inflate(LayoutRes.mapObjectInfo, container, false)
        val viewTitle = view.findViewById<TextView>(ViewIds.title)

        webView = view.findViewById(ViewIds.webView)

        WebView.setWebContentsDebuggingEnabled(true)
        // From API 33 the page may be darkened algorithmically (the platform setting; webkit 1.4
        // has no compat call for it); older versions force dark only while the app itself is in
        // dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            webView.settings.isAlgorithmicDarkeningAllowed = true
        } else {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && GeoUtils.isDarkMode(mainActivity)) {
                WebSettingsCompat.setForceDark(webView.settings, WebSettings.FORCE_DARK_ON)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                WebSettingsCompat.setForceDarkStrategy(
                    webView.settings,
                    WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING
                )
            }
        }

        // Only the id and database name survive recreation (when an object was selected), so the
        // object is looked up again; if its database is not loaded yet, the sheet state is changed
        // and the view is returned without content.
        if (savedInstanceState?.getString("mapobjectname") != null) {
            val id = savedInstanceState.getInt("id")
            val mapObjectName = savedInstanceState.getString("mapobjectname")!!
            val mapObjects = MapObjects.instances[mapObjectName]!!
            if (!mapObjects.isLoaded) {
                mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
                return view
            }
            selectedMapObject = mapObjects.getPoi(id)!!
        }

        selectedMapObject?.let { selectedItem ->

            val style =
                if (!GeoUtils.isDarkMode(mainActivity)) "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body>"
                else "<html><head><meta name=\"viewport\" content=\"initial-scale=1.0\" /><link rel=\"stylesheet\" href=\"swissStyle.css\"></head><body class=\"my-dark-mode\">"
            val headline: String
            var content: String
            // With no name, the translated point type name becomes the headline.
            if (selectedItem.name == "") {
                //Suche nach Objektname schlug fehl, Anzeige der übersetzten PointObjektTypen als Überschrift
                headline = getLocalizedString(selectedItem.pointType.name)
                //Anzeige des Inhalts in der WebView bei fehlendem Namen.
                content =
                    style + "<b>" + selectedItem.name + "</b><br/><br/>" + selectedItem.description
            } else {
                headline = selectedItem.name
                //Anzeige des Inhalts in der WebView.
                content = style + selectedItem.description
            }

            viewTitle.text = headline


            // Link handling and the sheet display both depend on this client, so it is set before
            // the content is loaded.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(
                    view: WebView,
                    url: String
                ) { //Das BottomSheet erst anzeigen, wenn das WebView gerendert ist.
                    // With the flag on, the sheet waits for the visual state callback so it does
                    // not expand over a blank page.
                    if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
                        //Anzeige des BottomSheets, wenn der VisualStateCallback aufgerufen wird
                        WebViewCompat.postVisualStateCallback(webView, 100L) {
                            mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                        }
                    } else {
                        mainActivity.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

                //Bei neuen API Versionen
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {

                    val url = request.url.toString()
                    // This check runs before the scrollto one, so an "sbb" link from this database
                    // always opens externally.
                    if (selectedItem.mapObjects.dbName == "ch_oev.db" && url.contains("sbb")) {
                        val openURL = Intent(Intent.ACTION_VIEW, url.toUri())
                        startActivity(openURL)
                        return true
                    }
                    if (url.contains("scrollto")) {
                        // responsible for scrolling the main view in the case of a link to an annotation in the html page.
                        val offset = url.replace("scrollto://", "").toFloat()
                        val iOffset = GeoUtils.dpToPx(offset, requireContext()).toInt()
                        (webView.parent as NestedScrollView).scrollTo(0, iOffset)
                        return true
                    }
                    // Every other link opens in another app; returning true keeps the WebView on
                    // this page.
                    val openURL = Intent(Intent.ACTION_VIEW, url.toUri())
                    startActivity(openURL)
                    return true
                }

                //Für alte API Versionen
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    if (selectedItem.mapObjects.dbName == "ch_oev.db" && url.contains("sbb")) {
                        val openURL = Intent(Intent.ACTION_VIEW, url.toUri())
                        startActivity(openURL)
                        return true
                    }
                    if (url.contains("scrollto")) {
                        // responsible for scrolling the main view in the case of a link to an annotation in the html page.
                        val offset = url.replace("scrollto://", "").toFloat()
                        val iOffset = GeoUtils.dpToPx(offset, requireContext()).toInt()
                        (webView.parent as NestedScrollView)
                            .scrollTo(0, iOffset)
                        return true
                    }
                    val openURL = Intent(Intent.ACTION_VIEW, url.toUri())
                    startActivity(openURL)
                    return true
                }
            }

            //Anzeige des Inhalts in der WebView.
            webView.loadDataWithBaseURL(
                "file:///android_asset/html/basepath/",
                content,
                "text/html; charset=utf-8",
                "utf8",
                null
            )

            val image = view.findViewById<ImageView>(ViewIds.image)
            image.setImageBitmap(selectedItem.pointType.icon)
            // Returning false leaves the touch event unconsumed.
            image.setOnTouchListener { v, event ->
                mainActivity.onMapObjectTouched(selectedItem.mapObjects)
                false
            }
        }
        // Also runs with no selection, which clears the map's highlight.
        mainActivity.mapView.mapBuffer?.selectedMapObject = selectedMapObject
        mainActivity.mapView.mapBuffer?.invalidate()
        return view
    }
}
