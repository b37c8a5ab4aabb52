package com.garbenia.carcosts.common;

public class ZeitraumParam extends Zeitraum {
	public boolean isSet;
	public String period = Zeitraum.P_ALL;
	public int selectedPosition;
	public long msFrom;
	public long msTo;

	/** Baut die Listen neu auf, damit eine von DatenAuswahl zurückgegebene Position dieselben Jahre meint */
	public void neuFuellen(int carId) {
		zeitraumWerte.clear();
		zeitraumAnzeige.clear();
		zeitraumAnzeigeVerlauf.clear();
		fill(carId);
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}
}
