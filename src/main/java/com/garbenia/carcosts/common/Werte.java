package com.garbenia.carcosts.common;

import java.text.DecimalFormat;

/**
 * Result holder for the statistics: min/max/avg of a per-refuel figure, the sums of a cost item
 * (sum1 in the period, monthly and yearly averages), the consumption trend image name and the
 * per-station count with its name.
 */
public class Werte {
	public double min = 0d;
	public double max = 0d;
	public double avg = 0d;
	public double sum1 = 0d;
	public double monthly = 0d;
	public double yearly = 0d;
	public int anzahl = 0;
	public String bezeichnung = "";
	public String tendenz = "tendenz_gleich";

	/**
	 * Formats a number with the given pattern in the default locale, so the decimal mark follows
	 * the device ("1,0" or "1.0").
	 */
	public static String DoubleToString(double d, String pattern) {
		return new DecimalFormat(pattern).format(d);
	}
}
