package com.garbenia.carcosts.common;

/**
 * Distance of a period split by road type (freeway, city, country road), with each part's share
 * in whole percent.
 */
public class Strecke {
	public double autobahn = 0d;
	public double stadt = 0d;
	public double landstrasse = 0d;
	public int abAnteil = 0;
	public int stAnteil = 0;
	public int lsAnteil = 0;
}
