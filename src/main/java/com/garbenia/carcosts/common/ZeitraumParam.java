package com.garbenia.carcosts.common;

public class ZeitraumParam extends Zeitraum {
	public boolean isSet;
	public String period = Zeitraum.P_ALL;
	public int selectedPosition;
	public long msFrom;
	public long msTo;

	public int getSelectedPosition() {
		return selectedPosition;
	}
}
