package com.garbenia.carcosts.common;

import java.text.DecimalFormat;

/**
 * The number formats of the statistics and charts, fitting the units chosen in the settings.
 * getPrefFormats() sets them from the settings; until then they hold the defaults for
 * l/100km, km and a currency with cents.
 */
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
		MyApp.getPrefs();
		// l/100km needs two decimals, the reciprocal units (mpg, km/l, mpkWh) one.
		statDfVerbr = new DecimalFormat(MyApp.verbrEh.equals("l/100km") ? "0.00" : "0.0");
		// Gallons are bigger units, their price gets three decimals like litres; amounts two.
		statDfSpritmenge = new DecimalFormat("0.00");
		statDfSpritpreis = new DecimalFormat("0.000");
		statDfStrecke = new DecimalFormat("0");
		statDfKosten = new DecimalFormat("0.00");
		statDfKostenMonatlich = new DecimalFormat("0.00");
		statDfKostenTank = new DecimalFormat("0.00");
		statDfKostenStrecke = new DecimalFormat("0.000");
	}

	/** Costs on a chart's y axis: whole amounts. */
	public DecimalFormat getChartCostsFormat() {
		return new DecimalFormat("0");
	}

	/** Distances on a chart's y axis: whole units. */
	public DecimalFormat getChartDistanceFormat() {
		return new DecimalFormat("0");
	}
}
