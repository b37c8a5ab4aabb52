package com.garbenia.carcosts.gui.charts;

/**
 * Position in Pixel (bzw. Index-Paar bei der Auswahl) fuer ChartView.
 */
public class Point {
	public float x = 0;
	public float y = 0;
}
