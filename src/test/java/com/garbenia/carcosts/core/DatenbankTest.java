package com.garbenia.carcosts.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatenbankTest {

	private static final String[] SYNC_TABELLEN = {"cars", "car_groups", "posten", "tankstellen", "verlauf", "reminders", "alarms", "fotos"};

	private static long zahl(String sql) {
		Cursor c = DBZugriff.getCursorRaw(sql);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	@Test
	public void frischesSchemaHatSyncZeileUndSyncSpalten() {
		assertEquals(1, zahl("select count(*) from sync"));
		assertEquals(0, zahl("select last_sync from sync"));
		assertEquals(0, zahl("select count(*) from deleted"));
		Cursor c = DBZugriff.getCursorRaw("pragma journal_mode");
		c.moveToFirst();
		assertEquals("wal", c.getString(0));
		c.close();
		for (String t : SYNC_TABELLEN) {
			c = DBZugriff.getCursorRaw("pragma table_info(" + t + ")");
			List<String> spalten = new ArrayList<>();
			while (c.moveToNext())
				spalten.add(c.getString(c.getColumnIndex("name")));
			c.close();
			assertEquals(t, "_id", spalten.get(0));
			assertTrue(t, spalten.contains("plh0") && spalten.contains("plh1"));
		}
		assertEquals(3, zahl("select count(*) from sqlite_master where type='table' and name in ('rates','zeitraumDefault','deleted')"));
	}

	@Test
	public void reloadNachDeleteDatabaseGibtFrischesLeeresSchema() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new Datenbank(ctx).getWritableDatabase();
		db.execSQL("insert into cars (carname) values (?)", new Object[] {"Kombi"});
		db.execSQL("update sync set last_sync=?", new Object[] {1234});
		db.close();
		assertEquals(1, zahl("select count(*) from cars"));

		// wie Sync beim ersten Abgleich: Datei loeschen, dann neu laden
		ctx.deleteDatabase("carcosts.db");
		new DBZugriff(ctx).reloadDatabase();

		assertEquals(0, zahl("select count(*) from cars"));
		assertEquals(1, zahl("select count(*) from sync"));
		assertEquals(0, zahl("select last_sync from sync"));
	}

	@Test
	public void getCursorMitLeeremWhereUndOrderBy() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new Datenbank(ctx).getWritableDatabase();
		db.execSQL("insert into cars (carname) values ('B')");
		db.execSQL("insert into cars (carname) values ('A')");
		db.close();

		Cursor c = DBZugriff.getCursor("cars", false, new String[] {"carname"}, "", "", "");
		assertEquals(2, c.getCount());
		c.close();
		c = new DBZugriff(ctx).getCursor("cars", new String[] {"_id", "carname"}, "", "carname");
		c.moveToFirst();
		assertEquals("A", c.getString(1));
		c.close();
		c = DBZugriff.getCursor("cars", true, new String[] {"carname"}, "_id>0", "carname desc", "1");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("B", c.getString(0));
		c.close();
	}
}
