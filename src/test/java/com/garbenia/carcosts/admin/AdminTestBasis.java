package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Device storage, database and dialog helpers of the admin tests. */
public abstract class AdminTestBasis {

	LocalDocumentsProvider speicher;

	@Before
	public void basis() {
		speicher = Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
		new DBZugriff(MyApp.getAppCtx()).closeDatabase();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long einfuegen(String tabelle, Object... spaltenWerte) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < spaltenWerte.length; i += 2)
			v.put((String) spaltenWerte[i], String.valueOf(spaltenWerte[i + 1]));
		Datenbank d = new Datenbank(MyApp.getAppCtx());
		long id = d.getWritableDatabase().insert(tabelle, null, v);
		d.close();
		return id;
	}

	/** Rows of a query, each as its columns joined by "|". */
	static List<String> zeilen(String sql) {
		Cursor c = DBZugriff.getCursorRaw(sql);
		List<String> out = new ArrayList<>();
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i > 0 ? "|" : "").append(c.getString(i));
			out.add(sb.toString());
		}
		c.close();
		return out;
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void eingeben(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	static void knopf(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Taps a list screen's Add button; its dialog is shown. */
	static void neu(Activity a) {
		a.findViewById(com.garbenia.carcosts.R.id.adminListAddBtn).performClick();
		idle();
	}

	static void ja() {
		knopf(DialogInterface.BUTTON_POSITIVE);
	}

	/** The texts of a list screen's rows. */
	static List<String> liste(Activity a) {
		ListView lv = (ListView) a.findViewById(com.garbenia.carcosts.R.id.adminListLv);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(lv.getAdapter().getItem(i).toString());
		return out;
	}

	/** Taps the admin menu row showing text; returns the screen it started, or null. */
	static Activity verwaltungZeile(Verwaltung v, String text) {
		finde(v.getWindow().getDecorView(), text).performClick();
		idle();
		Intent next = shadowOf(v).getNextStartedActivity();
		return next == null ? null : starten(next);
	}

	@SuppressWarnings("unchecked")
	static Activity starten(Intent i) {
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The row (parent of the TextView) whose text starts with text. */
	private static View finde(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
			return (View) v.getParent();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = finde(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}
}
