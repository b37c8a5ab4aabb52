package com.garbenia.carcosts.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LocalCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a tap on its launcher icon would, with the stand-ins of stubs/ in place; helpers the tests share. */
public class AppStart {

	protected LocalDocumentsProvider speicher;

	/** MyApp's statics outlive a test: each test as a new process after the first start; the device's storage. */
	@Before
	public void neuerProzess() {
		MyApp.appVersion = 1;
		MyApp.selectedZrPos = -1;
		MyApp.verlaufZeitraumLoaded = false;
		MyApp.statistikZeitraumLoaded = false;
		MyApp.zeitraumParamVerlauf = new ZeitraumParam();
		MyApp.zeitraumParamStatistik = new ZeitraumParam();
		MyApp.chartDisplayFrag = false;
		MyApp.chartSelectedItemPos = -1;
		MyApp.syncRunning = false;
		speicher = Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
	}

	/** The local servers, and XMLParser's rates address on them. */
	public static void standInsEinrichten() {
		LocalCloud.start();
		Helper.savePref("conv_url", LocalCloud.localUrl(LocalCloud.ECB_URL), true);
	}

	/** Starts the manifest's launcher activity: created, started, resumed and visible. */
	public static ActivityController<? extends Activity> starten() {
		Context ctx = RuntimeEnvironment.getApplication();
		return aufbauen(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
	}

	/** Builds and sets up the activity the intent names. */
	public static Activity starten(Intent i) {
		return aufbauen(i).get();
	}

	private static ActivityController<? extends Activity> aufbauen(Intent i) {
		try {
			ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(
					Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
			idle();
			return ctrl;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Selects a tab; the first tab and then this one set up their menus a moment later. */
	public static void tab(Activity host, int pos) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.getActionBar().setSelectedNavigationItem(pos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the visible admin menu row showing text; returns the screen it started, or null. */
	public static Activity verwaltungZeile(Activity verwaltung, String text) {
		ArrayList<View> tv = new ArrayList<>();
		verwaltung.getWindow().getDecorView().findViewsWithText(tv, text, View.FIND_VIEWS_WITH_TEXT);
		((View) tv.get(0).getParent()).performClick();
		idle();
		Intent next = shadowOf(verwaltung).getNextStartedActivity();
		return next == null ? null : starten(next);
	}

	/** Enters a note through the main screen's menu and the note editor. */
	public static void notizEingeben(Activity host, String text) {
		shadowOf(host).clickMenuItem(R.id.menu_verlauf_add_notiz);
		idle();
		Activity e = starten(shadowOf(host).getNextStartedActivity());
		((EditText) e.findViewById(R.id.postenNotizEdt)).setText(text);
		shadowOf(e).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Noon of that day. */
	public static long ms(int jahr, int monat, int tag) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(jahr, monat - 1, tag, 12, 0);
		return c.getTimeInMillis();
	}

	public static long einfuegen(String tabelle, Object... spaltenWerte) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < spaltenWerte.length; i += 2)
			v.put((String) spaltenWerte[i], String.valueOf(spaltenWerte[i + 1]));
		return DBZugriff.getDb().insert(tabelle, null, v);
	}

	public static List<String> zeilen(String sql) {
		return zeilen(DBZugriff.getDb(), sql);
	}

	/** Rows of a query, each as its columns joined by "|". */
	public static List<String> zeilen(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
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

	public static void waehlen(Spinner sp, String text) {
		for (int i = 0; i < sp.getAdapter().getCount(); i++)
			if (sp.getAdapter().getItem(i).toString().equals(text))
				sp.setSelection(i);
		idle();
	}

	public static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	public static void ja() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Answers the activity's last request for a result, as the picker or app it asked would. */
	public static void antworten(Activity a, Intent antwort) {
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, antwort);
		idle();
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The texts of v and the views below it that are on screen, in tree order. */
	public static List<String> texte(View v) {
		List<String> out = new ArrayList<>();
		if (v.getVisibility() != View.VISIBLE)
			return out;
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect()) && ((TextView) v).getText().toString().trim().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texte(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** Draws the window (decor view) into a PNG file; needs @GraphicsMode(NATIVE). */
	public static void screenshot(Activity a, File file) throws IOException {
		View decor = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
