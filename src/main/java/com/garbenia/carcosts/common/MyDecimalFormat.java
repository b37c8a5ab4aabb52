/*
 * Holds the number formats used for statistics. All patterns are fixed except the consumption
 * format, which getPrefFormats resets from the unit preference.
 */
package com.garbenia.carcosts.common;

import java.text.DecimalFormat;

public class MyDecimalFormat {
	public DecimalFormat statDfVerbr = new DecimalFormat("0.00");
	public DecimalFormat statDfStrecke = new DecimalFormat("0");
	public DecimalFormat statDfKosten = new DecimalFormat("0.00");
	public DecimalFormat statDfKostenStrecke = new DecimalFormat("0.000");
	public DecimalFormat statDfKostenMonatlich = new DecimalFormat("0.00");
	public DecimalFormat statDfKostenTank = new DecimalFormat("0.00");
	public DecimalFormat statDfSpritpreis = new DecimalFormat("0.000");
	public DecimalFormat statDfSpritmenge = new DecimalFormat("0.00");

	public void getPrefFormats() {
		// Loads the preferences so verbrEh is current before it is read.
		MyApp.getPrefs();
		// l/100km gets two decimals and every other unit gets one.
		statDfVerbr = new DecimalFormat(MyApp.verbrEh.equals("l/100km") ? "0.00" : "0.0");
	}

	public DecimalFormat getChartCostsFormat() {
		return new DecimalFormat("0");
	}

	public DecimalFormat getChartDistanceFormat() {
		// Distances share the whole-number chart format.
		return getChartCostsFormat();
	}
}
