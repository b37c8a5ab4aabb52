/*
 * Distance totals per road type and their rounded percentage shares, filled by
 * StatCalc.streckeAnteile.
 */
package com.garbenia.carcosts.common;

public class Strecke {
	public double autobahn;
	public double stadt;
	public double landstrasse;
	public int abAnteil;
	public int stAnteil;
	public int lsAnteil;
}
