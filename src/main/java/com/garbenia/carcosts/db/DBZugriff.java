package com.garbenia.carcosts.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.common.MyApp;

/** Lesender Zugriff auf carcosts.db ueber eine gemeinsame, offene Verbindung. */
public class DBZugriff {

	private static Datenbank datenbank;
	private static SQLiteDatabase db;
	private static Context dbCtx;

	public DBZugriff(Context context) {
	}

	private static synchronized SQLiteDatabase getDb() {
		// neu oeffnen, wenn geschlossen oder die App (Prozess) eine andere ist
		if (db == null || !db.isOpen() || dbCtx != MyApp.getAppCtx()) {
			dbCtx = MyApp.getAppCtx();
			datenbank = new Datenbank(dbCtx);
			db = datenbank.getWritableDatabase();
		}
		return db;
	}

	private static String leerAlsNull(String s) {
		return (s == null || s.length() == 0) ? null : s;
	}

	public static Cursor getCursor(String table, boolean distinct, String[] columns, String where, String orderBy, String limit) {
		return getDb().query(distinct, table, columns, leerAlsNull(where), null, null, null, leerAlsNull(orderBy), leerAlsNull(limit));
	}

	public static Cursor getCursorRaw(String sql) {
		return getDb().rawQuery(sql, null);
	}

	public static Cursor getCursorRaw(String sql, String[] args) {
		return getDb().rawQuery(sql, args);
	}

	public Cursor getCursor(String table, String[] columns, String where, String orderBy) {
		return getCursor(table, false, columns, where, orderBy, null);
	}

	public void closeDatabase() {
		synchronized (DBZugriff.class) {
			if (datenbank != null)
				datenbank.close();
			datenbank = null;
			db = null;
		}
	}

	/** Schliesst die Verbindung und oeffnet carcosts.db neu (nach Restore oder Loeschen der Datei). */
	public void reloadDatabase() {
		synchronized (DBZugriff.class) {
			closeDatabase();
			getDb();
		}
	}
}
