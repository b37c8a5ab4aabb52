package com.garbenia.carcosts.common;

/** Liefert den Public Key für die Billing-Prüfung. Hier nur ein Platzhalter: es wird kein Schlüssel geschrieben. */
public class KeyGen {

	public String generateKey() {
		return "PLACEHOLDER_PUBLIC_KEY";
	}
}
