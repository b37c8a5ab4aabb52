package com.garbenia.carcosts.common;

/** Nur ein Platzhalter */
public class KeyGen {

	public String generateKey() {
		return "PLACEHOLDER_PUBLIC_KEY";
	}
}
