/*
 * Checks the first launch on a fresh install and the database layer, each test starting from the
 * state that AppStart's @Before resets. The first test launches through the launcher intent and
 * then reads the tabs, the next screen started and the stored preferences. The second reads the
 * schema through SQL, uses both getCursor forms, and reloads after the database file is deleted.
 */
package com.garbenia.carcosts.core;

import android.app.Activity;
import android.database.Cursor;

import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.About;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start on a fresh install, and the database layer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppStart {

	@Test
	public void ersterStartZeigtAboutDreiTabsUndSchreibtStandardEinstellungen() {
		// neuerProzess sets this to 1 before each test; with 0 here, this test expects About to
		// open and the version preference to read 1 afterwards.
		MyApp.appVersion = 0;
		standInsEinrichten();
		Activity host = starten().get();
		assertTrue(texte(host.getWindow().getDecorView()).containsAll(Arrays.asList("HISTORY", "STATISTICS", "CHARTS")));
		assertEquals(About.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, Helper.getPref("version", 0));
		assertEquals("galus", Helper.getPref("vol", ""));
		assertEquals("yyyy-MM-dd", Helper.getPref("dateFormat", ""));
		assertFalse(Helper.getPref("autoBackup", true));
	}

	@Test
	public void frischesSchemaGetCursorUndReloadNachDeleteDatabase() {
		// Rows come back with their columns joined by "|", so "1|0" is one sync row whose
		// last_sync is 0.
		assertEquals(Arrays.asList("1|0"), zeilen("select count(*),last_sync from sync"));
		assertEquals(Arrays.asList("wal"), zeilen("pragma journal_mode"));
		for (String t : new String[] { "cars", "car_groups", "posten", "tankstellen", "verlauf", "reminders", "alarms", "fotos" })
			assertEquals(t, Arrays.asList("_id", "plh0", "plh1"), zeilen("select name from pragma_table_info('" + t + "') where cid=0 or name like 'plh_'"));
		assertEquals(Arrays.asList("0|0|0"), zeilen("select (select count(*) from deleted),(select count(*) from rates),(select count(*) from zeitraumDefault)"));

		einfuegen("cars", "carname", "B");
		einfuegen("cars", "carname", "A");
		Cursor c = DBZugriff.getCursor("cars", false, new String[] { "carname" }, "", "", "");
		assertEquals(2, c.getCount());
		c.close();
		// This form orders by carname, so A comes first although it was inserted after B; the
		// static form above is checked only by its count.
		c = new DBZugriff(RuntimeEnvironment.getApplication()).getCursor("cars", new String[] { "carname" }, "", "carname");
		c.moveToFirst();
		assertEquals("A", c.getString(0));
		c.close();

		// as Sync's first run: delete the file, then reload
		RuntimeEnvironment.getApplication().deleteDatabase("carcosts.db");
		// Once the file is deleted, the reload leaves cars empty and sync again holding one row.
		new DBZugriff(RuntimeEnvironment.getApplication()).reloadDatabase();
		assertEquals(Arrays.asList("0|1"), zeilen("select (select count(*) from cars),(select count(*) from sync)"));
	}
}
