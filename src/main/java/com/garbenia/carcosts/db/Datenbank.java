/*
 * Defines the app's SQLite schema at version 1 and creates it on first open, with write-ahead
 * logging enabled. onCreate runs every create statement in array order and then inserts the single
 * sync row. Most data tables end in the two text columns appended by PLH, while deleted, sync,
 * rates and zeitraumDefault list all their columns themselves. onUpgrade is empty, so raising the
 * version number changes no existing table.
 */
package com.garbenia.carcosts.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** plh0: ms der Anlage (Sync-Schluessel), plh1: ms der letzten Aenderung. */
public class Datenbank extends SQLiteOpenHelper {

	public static final String DB_NAME = "carcosts.db";

	/**
	 * Closes every statement that appends it, so those statements must stop in the middle of their
	 * column list without a closing parenthesis.
	 */
	private static final String PLH = ", plh0 text, plh1 text)";

	/**
	 * Each entry is one complete create statement. The suche default '-' in zeitraumDefault is the
	 * same marker that ZeitraumDefault reads back as an empty search.
	 */
	private static final String[] TABELLEN = {
		"create table cars (_id integer primary key, carname text not null default '', sprit integer default 0, "
			+ "tacho_anfang real default 0, vollgetankt integer default 0, kaufpreis real default 0, "
			+ "kaufdatum text default '', kaufdatum_ms integer default 0, neuwert real default 0, spritsub integer default 0, "
			+ "tankinhalt real default 0, lpg_tankinhalt real default 0" + PLH,
		"create table car_groups (_id integer primary key, name text not null default ''" + PLH,
		"create table posten (_id integer primary key, name text not null default '', master_kat integer default 1, "
			+ "wh text default 'none', wh_aktiv integer default 0, einmal_zahlung integer default 0, tacho_erf integer default 0" + PLH,
		"create table tankstellen (_id integer primary key, name text not null default ''" + PLH,
		"create table verlauf (_id integer primary key, car integer default 0, kat integer default 0, master_kat integer default 0, "
			+ "sprit integer default 0, ts text default '', tsm integer default 0, tacho real default 0, "
			+ "entfernung real default 0, entfernung0 real default 0, vol real default 0, vol0 real default 0, "
			+ "kosten real default 0, notiz text default '', tankstelle integer default 0, teilbetankung integer default 0, "
			+ "autobahn integer default 34, landstrasse integer default 33, stadt integer default 33, mode integer default 0" + PLH,
		"create table fotos (_id integer primary key, entry_type text default '', entry_id integer default 0, "
			+ "file_name text default '', title text default ''" + PLH,
		"create table reminders (_id integer primary key, name text default ''" + PLH,
		"create table alarms (_id integer primary key, reminder_id integer default 0, type text default 'time', "
			+ "tsm integer default 0, tacho real default 0, erledigt integer default 0" + PLH,
		"create table deleted (_id integer primary key, table_name text, creation_ts integer)",
		"create table sync (_id integer primary key, last_sync integer default 0, plh0 text default '0', plh1 text default '')",
		"create table rates (_id integer primary key, currency text, rate real default 0, ts text, tsm integer default 0, date_xml text)",
		"create table zeitraumDefault (_id integer primary key, car integer default 0, category text, "
			+ "position integer default 0, ms_from integer default 0, ms_to integer default 0, suche text default '-')"
	};

	public Datenbank(Context context) {
		// Uses no cursor factory and schema version 1. SQLiteOpenHelper calls onCreate only when
		// the database file does not exist yet.
		super(context, DB_NAME, null, 1);
		// Write-ahead logging lets reads run while a write is in progress on the shared
		// connection.
		setWriteAheadLoggingEnabled(true);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (String sql : TABELLEN)
			db.execSQL(sql);
		// Seeds exactly one sync row with last_sync 0; its plh0 comes out as '0' from the column
		// default.
		ContentValues val = new ContentValues();
		val.put("last_sync", 0);
		db.insert("sync", null, val);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
