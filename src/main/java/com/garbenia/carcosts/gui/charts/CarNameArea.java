package com.garbenia.carcosts.gui.charts;

/** Bereich eines Reihen-Namens im Diagramm */
public class CarNameArea {
	public float x;
	public float y;
	public float w;
	public float h;
}
