/*
 * Charts one track's recorded points as a single series, either elevation or speed against
 * cumulative distance. onCreate reads the "track_id" and "chartType" extras, loads the Track and
 * installs the view that buildChart returns. buildChart walks the point cursor once, filling the x
 * and y arrays and, for elevation, the minimum and maximum that bound the y axis. The activity
 * listens to ElevationService from onCreate and onResume until onPause, and each onDataChanged
 * rebuilds the whole chart through refreshChart.
 */
package com.ralsaria.smma.gui.plot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.ralsaria.smma.model.GeoPoint;
import com.ralsaria.smma.model.data.DataListener;
import com.ralsaria.smma.model.data.ElevationService;
import com.ralsaria.smma.model.data.Track;
import com.ralsaria.smma.model.data.TrackDatabase;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.DataStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.achartengine.f.c;
import org.achartengine.h.d;

/**
 * Shows an aChartEngine chart (elevation or speed over distance) of a track.
 */
public class ChartActivity extends Activity implements DataListener {
    /**
     * Returns null when no track is set; otherwise reads at most getPointCount() rows into one
     * series and passes the dataset and renderer to the chart factory.
     */
    public org.achartengine.b_2 buildChart(Context context) {

    	if (track == null) {
    		Log.v("smma", "ChartActivity: track must not be null!");
    		return null;
    	}
    	
        String[] titles = new String[] {track.getName()};
        
        int size = track.getPointCount();
        
        Cursor cursor = null;
        
        try {
        	cursor = TrackDatabase.queryPoints(track.getId(), dataStore, true);
        } catch (Exception e) {
        	Log.v("smma", "ChartActivity.gGV:" + e.getMessage());
        }
        
        List<double[]> x = new ArrayList<double[]>();
        List<double[]> y = new ArrayList<double[]>();
        
        double[] xValue = new double[size];
        double[] yValue = new double[size];

        double elevationMax = 0.0;
        // Starting the minimum at 10000 lets the first positive elevation replace it; values of 0
        // or below never update the minimum or maximum.
        double elevationMin = 10000.0;
        
        GeoPoint previous = null;
        int i = 0;
        double distance = 0;
        
        while (true) {
        	GeoPoint point = new GeoPoint(cursor.getInt(cursor.getColumnIndex("x")),
                    cursor.getInt(cursor.getColumnIndex("y")),
                    cursor.getInt(cursor.getColumnIndex("z")));
            
        	// The timestamp column holds seconds; multiplying by the long 1000L makes the product
        	// a long, so large second counts do not overflow int before Date receives
        	// milliseconds.
        	point.time = new Date(cursor.getInt(cursor.getColumnIndex("timestamp")) * 1000L);
        	
	        if (previous == null) {
	        	distance = 0.0; // the first point
	        } else {
	        	// distance is a running sum over consecutive points, so each x value is the path
	        	// length from the first point, not the straight-line distance to it.
	        	distance += previous.distanceTo(point);
	        }
        	previous = point;
        	xValue[i] = distance / 1000.0; // km
        	
        	if (chartType == ELEVATION) {
        		double elevation = point.elevation;
        		// An elevation below 1 counts as missing and is looked up from ElevationService
        		// using the point's x and y.
        		if (elevation < 1) {
        			elevation = ElevationService.getInstance().getElevation(point.x, point.y);
        		}
        		yValue[i] = elevation;
		        if (yValue[i] > 0 && yValue[i] < elevationMin) {
		        	elevationMin = yValue[i];
		        }
		        if (yValue[i] > elevationMax) {
		        	elevationMax = yValue[i];
		        }
        	} else if (chartType == SPEED) {
        		// 3.6 converts metres per second to kilometres per hour, matching the "kmh" axis
        		// label.
        		yValue[i] = cursor.getDouble(cursor.getColumnIndex("speed")) * 3.6;
        	}
        	
        	i = i + 1;
        	// The cursor is advanced before the bound check, so the loop ends after size points or
        	// after the last row, whichever comes first.
        	boolean hasValue = cursor.moveToNext();
        	if (i >= size || !hasValue)	break;
		}
        
        cursor.close();
        
        x.add(xValue);
        y.add(yValue);

        int[] colors = null;
        c[] styles = null;

        if (chartType == ELEVATION) {
        	colors = new int[] {Color.GREEN};
            styles = new c[] {c.POINT};
        } else if (chartType == SPEED) {
        	colors = new int[] {Color.BLUE};
        	styles = new c[] {c.POINT};
        } 
        
        d renderer = ChartBuilder.buildRenderer(colors, styles);
        renderer.G(track.getName());
        renderer.N0(AppResources.getInstance().getString("km"));
        if (chartType == ELEVATION) {
        	renderer.S0(AppResources.getInstance().getString("mum"));
        } else if (chartType == SPEED) {
        	renderer.S0(AppResources.getInstance().getString("kmh"));
        }
        renderer.F(Color.GRAY);
        renderer.I(Color.WHITE);

        // for elevation, the y axis starts at the minimum elevation and spans at least 1/8 of the
        // trip length, but always reaches the maximum elevation; speeds keep the chart's own scale
        if (chartType == ELEVATION) {
        	renderer.Q0(elevationMin);
        	// distance here is the raw total before division by 1000. For example, a total of 8000
        	// with elevations 400 to 450 gives 400 + 1000 = 1400, which is above 450, so 1400 is
        	// passed on; a total of 1000 with elevations 400 to 700 gives 525, so 700 is passed
        	// instead.
        	double axisMin = elevationMin + (distance / 8);
        	if (elevationMax > axisMin) {
        		axisMin = elevationMax;
        	}
        	renderer.O0(axisMin);
        }

        int length = renderer.o();
        for (i = 0; i < length; i++) {
            // colors[i] stays in range because exactly one series is built.
            org.achartengine.h.e r = (org.achartengine.h.e) renderer.n(i);
        	if (chartType == ELEVATION) {
	            r.m(true);
	            r.n(colors[i]);
        	} 
            r.o(2.5F);
        }

        // We build the graph as a dataset, with a renderer
        return org.achartengine.a_2.b(context,
        			ChartBuilder.buildDataset(titles, x, y),
        			renderer);
    }

    public static final int ELEVATION = 0;
    public static final int SPEED = 1;
    
    private Track track;
    private DataStore dataStore;
    private int chartType;
    private ChartActivity activity = null;
    
    @Override
    public void onDataChanged(String channel) {
    	refreshChart();
    }
    
    public void refreshChart() {
    	// setContentView must run on the UI thread, whichever thread delivered the data change.
    	this.runOnUiThread(new Runnable() {
    		public void run() {
    			if (activity != null) {
    				activity.setContentView(activity.buildChart(activity));
    			}
    		}
    	});
    		
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        dataStore = DataStore.getInstance(this);
        
        Intent intent = getIntent();
        ElevationService.getInstance().addListener(this);
        try {
	        track = new Track(intent.getIntExtra("track_id", -99), dataStore);
        } catch (Exception e) {
        	Log.v("smma", "ChartActivity: error while getting track: " + e.getMessage());
        }
        if (track == null) {
        	// no track to chart: close the screen; finishing in onCreate skips onPause, so the
        	// listener is removed here
        	ElevationService.getInstance().removeListener(this);
        	finish();
        	return;
        }

        chartType = intent.getIntExtra("chartType", -1);
        // -1 is the default for a missing extra; the valid values are ELEVATION (0) and SPEED (1).
        if (chartType == -1) {
        	Log.v("smma","ChartActivity: aChartType was not set. Abort.");
        	finish();
        }
        
        setTitle(track.getName()); 
        setContentView(buildChart(this));
    }
    
    @Override
    protected void onPause() {
    	// Paired with the add in onResume, so refreshes only happen while the activity is in the
    	// foreground.
    	ElevationService.getInstance().removeListener(this);
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	ElevationService.getInstance().addListener(this);
    	super.onResume();
    }
}
