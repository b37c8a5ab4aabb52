/*
 * Four public float fields with no methods; callers set and read them directly.
 */
package com.garbenia.carcosts.gui.charts;

public class CarNameArea {
	public float x;
	public float y;
	public float w;
	public float h;
}
