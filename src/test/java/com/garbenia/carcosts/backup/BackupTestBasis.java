package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Data, device storage and dialog helpers shared by the backup tests. */
@Config(shadows = ShadowDocumentsProvider.class)
public abstract class BackupTestBasis {

	LocalDocumentsProvider speicher;

	@Before
	public void basis() {
		// the device's shared storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		speicher = Robolectric.setupContentProvider(LocalDocumentsProvider.class, LocalDocumentsProvider.AUTHORITY);
		// the shared connection must not point at an earlier test's database file
		new DBZugriff(MyApp.getAppCtx()).closeDatabase();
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

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void dialogJa() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A new document in the device storage, as a create-document picker hands it back. */
	static Uri dokument(String name) {
		return DocumentFile.fromTreeUri(MyApp.getAppCtx(), LocalDocumentsProvider.treeUri(""))
				.createFile("application/octet-stream", name).getUri();
	}

	/** Answers the picker the activity started last with the document uri; returns the request. */
	static Intent pickerAntworten(Activity a, Uri uri) {
		Intent anfrage = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(anfrage, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		return anfrage;
	}

	/** Opens the admin menu, unfolds the sublists and taps the row with this id. */
	static Activity verwaltungZeile(int zeile) {
		Verwaltung v = Robolectric.buildActivity(Verwaltung.class).setup().get();
		((android.view.View) v.findViewById(0).getParent()).performClick();
		((android.view.View) v.findViewById(100).getParent()).performClick();
		v.findViewById(zeile).performClick();
		Intent next = shadowOf(v).getNextStartedActivity();
		return next == null ? v : (Activity) Robolectric.buildActivity(classOf(next), next).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent i) {
		try {
			return (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}
}
