package com.garbenia.carcosts.core;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** Starts the app as a tap on its launcher icon would, with the stand-ins of stubs/ in place; helpers the test bases share. */
public class AppStart {

	/** Registers the device's storage (documents provider) and the local servers. */
	public static void standInsEinrichten() {
		Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
		// the local HTTP server for Dropbox API v2, Drive v3 and the ECB rates, with its https redirect
		LocalCloud.start();
		// XMLParser's Apache client bypasses java.net.URL: its rates address is a setting
		Context ctx = RuntimeEnvironment.getApplication();
		ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString("conv_url", LocalCloud.localUrl(LocalCloud.ECB_URL)).commit();
	}

	/** The launcher intent the package manager gives for the app (MAIN/LAUNCHER of the manifest). */
	public static Intent launcherIntent() {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		if (intent == null)
			throw new IllegalStateException("no launcher activity in the manifest");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return intent;
	}

	/** Starts the launcher activity: created, started, resumed and visible. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> starten() throws ClassNotFoundException {
		Intent intent = launcherIntent();
		ComponentName cn = intent.getComponent();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
		ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return ctrl;
	}

	/** The device's storage (documents provider); the shared connection must not point at an earlier test's database file. */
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

	/** The texts of the views below root that are on screen, in tree order. */
	public static List<String> texte(View root) {
		List<String> out = new ArrayList<>();
		sammeln(root, out);
		return out;
	}

	private static void sammeln(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && v.getGlobalVisibleRect(new Rect())) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				sammeln(g.getChildAt(i), out);
		}
	}

	/** The texts of the action bar tabs. */
	public static List<String> tabs(Activity a) {
		List<String> out = new ArrayList<>();
		ActionBar ab = a.getActionBar();
		if (ab != null)
			for (int i = 0; i < ab.getTabCount(); i++)
				out.add(String.valueOf(ab.getTabAt(i).getText()));
		return out;
	}

	/** Draws the window (decor view) into a PNG file; needs @GraphicsMode(NATIVE). */
	public static void screenshot(Activity a, File file) throws IOException {
		View decor = a.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		if (w == 0 || h == 0) {
			w = a.getResources().getDisplayMetrics().widthPixels;
			h = a.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bm));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
