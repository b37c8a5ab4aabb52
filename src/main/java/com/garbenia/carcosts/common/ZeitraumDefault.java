/*
 * Stores and restores the period selection and search text last used per category, using the
 * zeitraumDefault table with one row per category. load first fills the period lists for the car,
 * so a stored position can be checked against them before it is applied. save updates the row for
 * the category, or inserts one if none exists yet.
 */
package com.garbenia.carcosts.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.db.DBZugriff;

public class ZeitraumDefault extends ZeitraumParam {

	public enum Categories { statistic, history }

	public String suche = "";

	public ZeitraumParam load(int carId, String category, String subcat) {
		fill(carId);
		Cursor c = DBZugriff.getCursorRaw("select position, ms_from, ms_to, suche from zeitraumDefault where category=?",
				new String[] {category});
		if (c.moveToFirst()) {
			int pos = c.getInt(0);
			// A stored position outside the freshly filled list is ignored, and with it the stored
			// from/to range, so the defaults stay in place.
			if (pos >= 0 && pos < zeitraumWerte.size()) {
				selectedPosition = pos;
				period = zeitraumWerte.get(pos);
				msFrom = c.getLong(1);
				msTo = c.getLong(2);
			}
			// An empty search is stored as "-" (see save and the column default), so "-" reads
			// back as an empty string.
			suche = c.getString(3).equals("-") ? "" : c.getString(3);
		}
		c.close();
		// isSet becomes true even when the category has no row yet.
		isSet = true;
		return this;
	}

	public static void save(String category, int position, long msFrom, long msTo, String suche) {
		SQLiteDatabase db = DBZugriff.getDb();
		ContentValues val = new ContentValues();
		val.put("category", category);
		val.put("position", position);
		val.put("ms_from", msFrom);
		val.put("ms_to", msTo);
		val.put("suche", suche.length() == 0 ? "-" : suche);
		// Tries an update first and inserts only when no row matched, so repeated saves for a
		// category keep a single row.
		if (db.update("zeitraumDefault", val, "category=?", new String[] {category}) == 0)
			db.insert("zeitraumDefault", null, val);
	}
}
