/*
 * Holds the figures of one statistics series, with a label and a trend key, and formats numbers by
 * a DecimalFormat pattern.
 */
package com.garbenia.carcosts.common;

import java.text.DecimalFormat;

public class Werte {
	public double min;
	public double max;
	public double avg;
	public double sum1;
	public double monthly;
	public double yearly;
	public int anzahl;
	public String bezeichnung = "";
	public String tendenz = "tendenz_gleich";

	/**
	 * Builds a new DecimalFormat on each call, so every call can use its own pattern.
	 */
	public static String DoubleToString(double d, String pattern) {
		return new DecimalFormat(pattern).format(d);
	}
}
