/*
 * Shows one point of interest from intent extras as an HTML page in a WebView that fills the
 * screen. onCreate escapes the name, address, url, photo url and icon name into the page and
 * appends the description as given. If PoiItem's data is not downloaded, a MessageView prompt is
 * stacked below the WebView; tapping it runs onAction, which starts the download and drops the
 * prompt once PoiItem reports the data as loaded. Otherwise the page also gets the HTML from
 * poi.getHtml.
 */
package com.ralsaria.smma.gui.sm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ralsaria.smma.model.data.PoiItem;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.gui.elements.ActionListener;
import com.ralsaria.smma.gui.elements.MessageView;

public class SMPoiActivity extends Activity implements ActionListener {

	private LinearLayout container;

	/**
	 * The prompt is removed only when PoiItem.isDataLoaded() is true; if that is false at the time
	 * of the call, the prompt stays in the layout.
	 */
	public void removeDownloadPrompt() {
		if (PoiItem.isDataLoaded()) {
			container.removeView(downloadPrompt);
		}
	}
	
	
	@Override
	public boolean onAction(View v) {
		poi.startDownload();
		removeDownloadPrompt();
		
		return true;
	}

	PoiItem poi;
	MessageView downloadPrompt;
	
	private static String escapeHtml(String text) {
		// String.valueOf turns a missing extra into the text "null" instead of passing null on,
		// and htmlEncode escapes characters such as < and & so the value is shown as text.
		return TextUtils.htmlEncode(String.valueOf(text));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		poi = new PoiItem(this);
		
		setTitle(AppResources.getInstance(this).getString("MenuShowCHMobile"));

		// get information from intent
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
        String address = intent.getStringExtra("addresse");
        String description = intent.getStringExtra("desc");
        String url = intent.getStringExtra("url");
        String fotoUrl = intent.getStringExtra("foto_url");
        String iconName = intent.getStringExtra("iconName");
        
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.weight = 1.0f;
		
		// homogeneous stacking of elements in this layout
		container = new LinearLayout(this);
		container.setLayoutParams(layoutParams);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);
        
        // fill left and right
        WebView webView = new WebView(this);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Weight 1 gives the WebView all the space left over, while the prompt below it has weight
		// 0 and takes only its wrapped height.
		layoutParams.weight = 1.0f;
		webView.setLayoutParams(layoutParams);
        container.addView(webView);
        
		String html = "<?xml version='1.0' encoding='utf-8'?><html>";
		html += "<body style=\"font-family:Helvetica; font-size:10pt;\">";
		html += "<div style=\"margin-left:3px; margin-top:3px; margin-bottom:20px; vertical-align:text-top;\">";
		// The icon name selects an @2x PNG under the bundled icons/CHm asset folder.
		html += "<img style=\"\" align=\"left\" src=\"file:///android_asset/icons/CHm/"+escapeHtml(iconName)+"@2x.png\"><p>";
		html += "<span align=\"top\" style=\"vertical-align:text-top; letter-spacing:0px; font-family:Helvetica; font-size:14pt; font-weight:bold;\">"+escapeHtml(name)+"</span><br>";
		html += "</p></div>";
		html += "<div style=\"clear:both; margin-left:3px; margin-bottom:20px;\">";
		html += "</br>" + "<p><span>"+escapeHtml(address)+"</br>"+escapeHtml(url)+"</span></p>";
		html += "</div>";
		html += "<br>";
		html += "<div style=\"text-align:center; margin-bottom:20px;\">";
		html += "<img style=\"display:inline-block\" src=\""+escapeHtml(fotoUrl)+"\">";
		html += "</div>";
		html += "<br>";
		html += "<div style=\"clear:both; margin-left:3px; margin-bottom:10px;\">";
		html += description; 
		html += "</div>";
		
		if (!poi.isDownloaded()) {
			downloadPrompt = new MessageView(this, this);
			LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			messageParams.weight = 0.0f;
			downloadPrompt.setLayoutParams(messageParams);
			container.addView(downloadPrompt);
			downloadPrompt.setIcon(AppResources.getInstance().getIcon("sbb"));
			downloadPrompt.setMessage(AppResources.getInstance().getString("DownloadSBBData"));
			// Called right after the prompt is added, so the prompt disappears at once if PoiItem
			// already has the data loaded.
			removeDownloadPrompt();
		} else {
			html += poi.getHtml(name, this);
		}
		html += " </body></html>";

		// Relative URLs in the page resolve against the app's assets folder.
		webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
	}

}
