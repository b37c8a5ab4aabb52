/*
 * Gives the whole app one shared writable SQLite connection through static methods, opening it
 * lazily and offering cursor and single-value query helpers on top. closeDatabase and
 * reloadDatabase drop and rebuild that shared connection under the same class lock that getDb
 * uses.
 */
package com.garbenia.carcosts.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.common.MyApp;

public class DBZugriff {

	private static Datenbank datenbank;
	private static SQLiteDatabase db;
	private static Context dbCtx;

	public DBZugriff(Context context) {
	}

	/**
	 * Reopens when there is no connection, it was closed, or MyApp now returns a different
	 * application context; static synchronized, so concurrent callers all get the same connection.
	 */
	public static synchronized SQLiteDatabase getDb() {
		if (db == null || !db.isOpen() || dbCtx != MyApp.getAppCtx()) {
			dbCtx = MyApp.getAppCtx();
			datenbank = new Datenbank(dbCtx);
			db = datenbank.getWritableDatabase();
		}
		return db;
	}

	public static Cursor getCursor(String table, boolean distinct, String[] columns, String where, String orderBy, String limit) {
		return getDb().query(distinct, table, columns, where, null, null, null, orderBy, limit);
	}

	public static Cursor getCursorRaw(String sql) {
		return getDb().rawQuery(sql, null);
	}

	public static Cursor getCursorRaw(String sql, String[] args) {
		return getDb().rawQuery(sql, args);
	}

	/** 0 without a row. */
	public static double getWert(String sql, String[] args) {
		Cursor c = getCursorRaw(sql, args);
		double d = c.moveToFirst() ? c.getDouble(0) : 0d;
		c.close();
		return d;
	}

	public Cursor getCursor(String table, String[] columns, String where, String orderBy) {
		return getCursor(table, false, columns, where, orderBy, null);
	}

	public void closeDatabase() {
		// Locks the same class monitor as the static synchronized getDb, so no caller can receive
		// the connection while it is being closed.
		synchronized (DBZugriff.class) {
			if (datenbank != null)
				datenbank.close();
			datenbank = null;
			db = null;
		}
	}

	public void reloadDatabase() {
		synchronized (DBZugriff.class) {
			// The lock is reentrant, so closeDatabase can lock again inside it, and the close and
			// the reopen happen with no other caller in between.
			closeDatabase();
			getDb();
		}
	}
}
