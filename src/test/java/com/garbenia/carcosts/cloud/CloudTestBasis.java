package com.garbenia.carcosts.cloud;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.verlauf.EditContainerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The started app with the stand-ins, entries made through its history menu, and waiting for background work. */
abstract class CloudTestBasis extends AppStart {

	ActivityController<? extends Activity> host;

	void appStarten() throws Exception {
		MyApp.appVersion = 1;
		AppStart.standInsEinrichten();
		host = AppStart.starten();
	}

	/** A note entered through the history tab's menu and editor. */
	void notizUeberApp(String text) {
		shadowOf(host.get()).clickMenuItem(R.id.menu_verlauf_add_notiz);
		idle();
		Intent intent = shadowOf(host.get()).getNextStartedActivity();
		EditContainerActivity e = Robolectric.buildActivity(EditContainerActivity.class, intent).setup().get();
		idle();
		((EditText) e.findViewById(R.id.postenNotizEdt)).setText(text);
		shadowOf(e).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
		assertTrue(e.isFinishing());
		host.pause().resume();
		idle();
	}

	/** The first column of a query's rows, on db or (null) on the app's database. */
	static List<String> zeilen(SQLiteDatabase db, String sql) {
		Cursor c = db == null ? DBZugriff.getCursorRaw(sql) : db.rawQuery(sql, null);
		List<String> out = new ArrayList<>();
		while (c.moveToNext())
			out.add(c.getString(0));
		c.close();
		return out;
	}

	interface Bedingung {
		boolean erfuellt() throws Exception;
	}

	static void warte(Bedingung b) throws Exception {
		long ende = System.currentTimeMillis() + 30000;
		while (!b.erfuellt()) {
			assertTrue("timed out", System.currentTimeMillis() < ende);
			idle();
			Thread.sleep(20);
		}
		idle();
	}
}
