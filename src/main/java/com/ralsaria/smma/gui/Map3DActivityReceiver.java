package com.ralsaria.smma.gui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class Map3DActivityReceiver extends BroadcastReceiver {
	private Map3DActivity activity;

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
