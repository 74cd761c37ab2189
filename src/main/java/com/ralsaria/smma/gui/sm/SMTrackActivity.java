/*
 * Shows the details of the route named by the "route_id" extra and lets the user choose that
 * route. onCreate builds a vertical layout with a WebView above a MessageView prompt and starts
 * LoadDetailsTask. The task assembles the HTML from the route's CSS asset and RouteInfo fields off
 * the UI thread, then loads it into the WebView. Tapping the prompt runs onAction, which returns
 * the route's centre coordinates with result code 11 and closes the screen.
 */
package com.ralsaria.smma.gui.sm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ralsaria.smma.model.GeoPoint;
import com.ralsaria.smma.model.data.PurchaseManager;
import com.ralsaria.smma.model.data.RouteInfo;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.gui.elements.ActionListener;
import com.ralsaria.smma.gui.elements.MessageView;

/**
 * Shows detailed information about the route given by the "route_id" extra.
 */
public class SMTrackActivity extends Activity implements ActionListener {


	@Override
	public boolean onAction(View source) {
		// Passes the route's index to setSelected with false before the result is built.
		PurchaseManager.getInstance().setSelected(route.routeIndex, false);
		
		GeoPoint center = route.getCenter();
        Intent intent = new Intent();
        intent.putExtra("resultIdentifier", 50);
        intent.putExtra("com.ralsaria.smma.centerpos.x", center.x);
        intent.putExtra("com.ralsaria.smma.centerpos.y", center.y);
        // Result code 11 is at least 10, so SMTrackSearchActivity, which starts this screen,
        // passes the same code and intent on to its own caller and finishes.
        setResult(11, intent);
        finish();
		return true;
	}


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(AppResources.getInstance(this).getString("MenuShowCHMobile"));
        
        Intent i = getIntent();
        int routeId = i.getIntExtra("route_id", -1);
        // A missing extra gives -1, and any negative id stops the activity with an exception
        // rather than showing a route.
        if (routeId < 0) {
        	throw new RuntimeException("SMTrackActivity started without an route_id extra set.");
        } 
        route = new RouteInfo(routeId);
        LayoutParams mainParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mainParams.weight = 1.0f;
        mainParams.gravity = Gravity.TOP;
        
        // homogeneous stacking of elements in this layout
        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(mainParams);
        container.setOrientation(LinearLayout.VERTICAL);
        setContentView(container);
        
		webView = new WebView(this);
		// The WebView shares mainParams with the container, so it has weight 1 and fills the
		// height that the weight-0, wrap-content prompt leaves free.
		webView.setLayoutParams(mainParams);
		container.addView(webView);
		
		
        LayoutParams promptParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		promptParams.weight = 0.0f;
		promptParams.gravity = Gravity.BOTTOM;
		MessageView promptView = new MessageView(this, this);
		promptView.setLayoutParams(promptParams);
		container.addView(promptView);
        
        // webView is assigned before the task starts, so onPostExecute can load the page into it.
        new LoadDetailsTask().execute();
	}

	private WebView webView;
	
	private RouteInfo route;


	private class LoadDetailsTask extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... none) {
			
			String html = "<?xml version='1.0' encoding='utf-8'?><html>";
			html += "<head>";
			html += "<style type=\"text/css\">"; // this style-tag is used to import the style information for the route
			// Each route has its own stylesheet pasted into the head; for example, routeIndex 3
			// reads misc/sm3.css.
			html += AppResources.getInstance().readAsset("misc/sm" + route.routeIndex + ".css");
			html += "</style>";
			html += "</head>";
			html += "<body style=\"background-color:#FFFFFF;\" >";
			html += "<div style=\"margin-left:3px; margin-top:3px; vertical-align:text-top;\">";
			html += "<img style=\"\" align=\"left\" src=\"" + route.poi.iconUrl + "\"><p>";
			html += "<span style=\"vertical-align:text-top; letter-spacing:0px; font-family:Helvetica; font-size:12pt; font-weight:bold;\">" +
					route.name + "</span><br>";
			html += "<span style=\"vertical-align:text-top; letter-spacing:0px; font-family:Helvetica; font-size:10pt;\">" +
					route.poi.address + " " + route.subtitle + "</span>";
			html += "</p></div>";
			html += "<div style=\"clear:both; width:100%; text-align:center; margin-top:10px; margin-bottom:10px;\">";
			html += "<img style=\"display:inline-block\" src=\"" + route.poi.photoUrl + "\">";
			html += "</div>";
			html += "<div class=\"detailboxright\" style=\"clear:both; margin-top:10px; padding-left:3px;\">";
			html += route.poi.description; 
			html += "</div>";
			html += " </body></html>";

			return html;
		}


		@Override
		protected void onPostExecute(String html) {
			// Runs on the UI thread, where the WebView may be touched, with the page built in
			// doInBackground.
			webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		}
	}
	
}
