package com.garbenia.carcosts.gui.charts;

/** Punkt für ChartView */
public class Point {
	public float x;
	public float y;
}
