package com.garbenia.carcosts.gui.charts;

/**
 * Bereich eines Datenreihen-Namens im Diagramm (fuer die Touch-Auswahl).
 */
public class CarNameArea {
	public float x = 0;
	public float y = 0;
	public float w = 0;
	public float h = 0;
}
