package com.garbenia.carcosts.core;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LocalCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as a tap on its launcher icon would, with the stand-ins of stubs/ in place; helpers the tests share. */
public class AppStart {

	/** The device's storage, the local servers, and XMLParser's rates address on them. */
	public static void standInsEinrichten() {
		speicherEinrichten();
		LocalCloud.start();
		Helper.savePref("conv_url", LocalCloud.localUrl(LocalCloud.ECB_URL), true);
	}

	/** Starts the manifest's launcher activity: created, started, resumed and visible. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> starten() throws ClassNotFoundException {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		idle();
		return ctrl;
	}

	/** The device's storage; the shared connection must not point at an earlier test's database file. */
	public static LocalDocumentsProvider speicherEinrichten() {
		LocalDocumentsProvider speicher = Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
		new DBZugriff(MyApp.getAppCtx()).closeDatabase();
		return speicher;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static long einfuegen(String tabelle, Object... spaltenWerte) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < spaltenWerte.length; i += 2)
			v.put((String) spaltenWerte[i], String.valueOf(spaltenWerte[i + 1]));
		Datenbank d = new Datenbank(MyApp.getAppCtx());
		long id = d.getWritableDatabase().insert(tabelle, null, v);
		d.close();
		return id;
	}

	/** Rows of a query, each as its columns joined by "|". */
	public static List<String> zeilen(String sql) {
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

	public static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Builds and sets up the activity the intent names. */
	@SuppressWarnings("unchecked")
	public static Activity starten(Intent i) {
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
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
