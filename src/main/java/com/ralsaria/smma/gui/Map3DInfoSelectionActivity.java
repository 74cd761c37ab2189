/*
 * Declares an activity screen that adds no behaviour of its own.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;

public class Map3DInfoSelectionActivity extends Activity {}
