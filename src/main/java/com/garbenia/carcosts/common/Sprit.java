/*
 * Integer codes for the fuel type of a single refuel entry; STROM marks electric charging.
 */
package com.garbenia.carcosts.common;

/** verlauf.sprit */
public class Sprit {
	public static final Integer DIESEL = 0;
	public static final Integer BENZIN = 1;
	public static final Integer LPG = 2;
	public static final Integer STROM = 3;
}
