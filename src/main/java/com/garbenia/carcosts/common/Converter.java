/*
 * Checks whether the currency chosen in the preferences can be converted, first against a fixed
 * list of codes and then against the rates table.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.util.Arrays;
import java.util.List;

public class Converter {

	/** Solange noch keine Kurse geladen sind */
	private static final List<String> EZB_WAEHRUNGEN = Arrays.asList("EUR", "USD", "JPY", "BGN", "CZK", "DKK", "GBP", "HUF", "PLN",
			"RON", "SEK", "CHF", "ISK", "NOK", "TRY", "AUD", "BRL", "CAD", "CNY", "HKD", "IDR", "ILS", "INR", "KRW", "MXN", "MYR",
			"NZD", "PHP", "SGD", "THB", "ZAR");

	public Converter(Context context) {
	}

	public boolean isBaseCurrencySupported() {
		// The preference defaults to EUR and is trimmed and upper-cased, so " usd" matches "USD".
		String waehrung = Helper.getPref("waehrung", "EUR").trim().toUpperCase();
		if (EZB_WAEHRUNGEN.contains(waehrung))
			return true;
		Cursor c = DBZugriff.getCursorRaw("select _id from rates where currency=?", new String[] { waehrung });
		// Any row for the code counts as supported; the cursor is closed before the result is
		// returned.
		boolean ok = c.moveToFirst();
		c.close();
		return ok;
	}
}
