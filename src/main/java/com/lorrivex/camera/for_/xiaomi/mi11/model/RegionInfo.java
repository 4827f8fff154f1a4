/*
 * Public holder for a list of rectangles, a selected index that starts at -1, and type, subtype
 * and scale.
 */
package com.lorrivex.camera.for_.xiaomi.mi11.model;

import android.graphics.RectF;

import java.util.ArrayList;

public class RegionInfo {
	public int selectedIndex = -1;
	public ArrayList<RectF> rects;
	public int type;
	public int subtype;
	public float scale;
}
