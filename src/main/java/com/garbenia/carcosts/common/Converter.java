package com.garbenia.carcosts.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.db.Datenbank;

import java.util.Arrays;
import java.util.List;

/** Währungsrechner: die Tageskurse der EZB (Tabelle rates, Kurs je EUR) */
public class Converter {

	/** Die Währungen der EZB-Referenzkurse, solange noch keine Kurse geladen sind */
	private static final List<String> EZB_WAEHRUNGEN = Arrays.asList("EUR", "USD", "JPY", "BGN", "CZK", "DKK", "GBP", "HUF", "PLN",
			"RON", "SEK", "CHF", "ISK", "NOK", "TRY", "AUD", "BRL", "CAD", "CNY", "HKD", "IDR", "ILS", "INR", "KRW", "MXN", "MYR",
			"NZD", "PHP", "SGD", "THB", "ZAR");

	private Context mContext;

	public Converter(Context context) {
		this.mContext = context;
	}

	/** Die Basiswährung (Einstellung waehrung) ist EUR, steht in rates oder unter den EZB-Währungen */
	public boolean isBaseCurrencySupported() {
		String waehrung = Helper.getPref("waehrung", "EUR").trim().toUpperCase();
		if (EZB_WAEHRUNGEN.contains(waehrung))
			return true;
		Datenbank db = new Datenbank(mContext);
		SQLiteDatabase sd = db.getReadableDatabase();
		Cursor c = sd.rawQuery("select _id from rates where currency=?", new String[] { waehrung });
		boolean ok = c.moveToFirst();
		c.close();
		db.close();
		return ok;
	}
}
