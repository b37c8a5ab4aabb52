/*
 * Integer codes for a car's drive type; StatCalc uses the two hybrid codes to choose the second
 * tank's capacity.
 */
package com.garbenia.carcosts.common;

/** cars.sprit */
public class Antrieb {
	public static final Integer DIESEL = 0;
	public static final Integer BENZIN = 1;
	public static final Integer BENZIN_LPG = 2;
	public static final Integer STROM = 3;
	public static final Integer BENZIN_STROM = 4;
	public static final Integer DIESEL_STROM = 5;
}
