package com.ralsaria.smma.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Map3DActivityReceiver extends BroadcastReceiver {
	// Static, so that every receiver object delivers to the map screen, which registers itself
	// from its onCreate to its onDestroy.
	private static Map3DActivity activity;

	static void register(Map3DActivity map) {
		activity = map;
	}

	static void unregister(Map3DActivity map) {
		if (activity == map) {
			activity = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity!=null) {
			activity.onBroadcastReceived(context,intent);
		}
		else {
			  Log.v("smma","Map3DActivityReceiver. Can not deliver broadcast because no map3DActivity has registered.");
		}
	}
	@Override
	public Object clone()
    throws CloneNotSupportedException
	{
	    throw new CloneNotSupportedException(); 
	}
}
