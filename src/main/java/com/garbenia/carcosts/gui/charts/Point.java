/*
 * Two public float fields with no methods or checks.
 */
package com.garbenia.carcosts.gui.charts;

public class Point {
	public float x;
	public float y;
}
