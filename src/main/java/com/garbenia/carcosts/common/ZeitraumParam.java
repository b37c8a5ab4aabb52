package com.garbenia.carcosts.common;

/**
 * A chosen period: its key (one of Zeitraum's P_ values or "y" + year), its position in the
 * lists Zeitraum fills and, for the custom period, from and to in ms (0 = from the start / until
 * today). isSet tells whether the lists were filled and a choice made.
 */
public class ZeitraumParam extends Zeitraum {
	public boolean isSet = false;
	public String period = Zeitraum.P_ALL;
	public int selectedPosition = 0;
	public long msFrom = 0;
	public long msTo = 0;

	public int getSelectedPosition() {
		return selectedPosition;
	}
}
