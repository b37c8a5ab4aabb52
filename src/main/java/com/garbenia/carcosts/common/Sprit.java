package com.garbenia.carcosts.common;

/** Spritarten (verlauf.sprit), Index in spritart_anzeige und Helper.sprit_eh. */
public class Sprit {
	public static final Integer DIESEL = 0;
	public static final Integer BENZIN = 1;
	public static final Integer LPG = 2;
	public static final Integer STROM = 3;
}
