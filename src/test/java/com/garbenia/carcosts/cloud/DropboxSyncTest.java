package com.garbenia.carcosts.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.admin.SyncPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import standin.LocalCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox sync through SyncPrefs against the stand-in Dropbox of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest extends CloudTestBasis {

	private Context ctx;
	private String[] tokens;

	@Before
	public void setUp() {
		ctx = MyApp.getAppCtx();
		LocalCloud.start();
		LocalCloud.clear();
		new DBZugriff(ctx).closeDatabase();
		new Dropbox2(ctx).removeClient();
		MyApp.syncRunning = false;
		// a run begins behind the Dropbox sign-in: tokens stored as Dropbox2.connect() stores them
		tokens = LocalCloud.issueDropboxTokens();
		speichereTokens(tokens[0], Long.parseLong(tokens[2]));
		new File(Datei.getPhotoPath()).mkdirs();
	}

	private void speichereTokens(String access, long expiresAt) {
		ctx.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE).edit().putString("refresh-token", tokens[1])
				.putString("access-token", access).putLong("expires-at", expiresAt).commit();
	}

	private static List<String> remoteZeilen(String sql) throws Exception {
		File kopie = new File(MyApp.getAppCtx().getCacheDir(), "remote.db");
		Files.copy(LocalCloud.dropboxFile("/dropbox.db").toPath(), kopie.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(kopie.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> out = zeilen(db, sql);
		db.close();
		return out;
	}

	/** Starts SyncPrefs, chooses the manual mode and presses "sync now"; waits until the sync has ended. */
	private SyncPrefs syncJetzt() throws Exception {
		ActivityController<SyncPrefs> ctrl = Robolectric.buildActivity(SyncPrefs.class).setup();
		SyncPrefs a = ctrl.get();
		idle();
		((Spinner) a.findViewById(R.id.syncModeSp)).setSelection(2);
		idle();
		Button jetzt = a.findViewById(R.id.syncNowBtn);
		assertTrue(jetzt.isEnabled());
		jetzt.performClick();
		warte(() -> !MyApp.syncRunning);
		return a;
	}

	@Test
	public void ersterSyncLaedtDatenbankUndFotosHoch() throws Exception {
		appStarten();
		notizUeberApp("Winterreifen");
		long t = System.currentTimeMillis();
		einfuegen("tankstellen", "name", "Aral Nord", "plh0", t, "plh1", t);
		Files.write(new File(Datei.getPhotoPath(), "lokal.jpg").toPath(), "jpeg-lokal".getBytes());

		SyncPrefs a = syncJetzt();
		assertEquals(a.getString(R.string.sync_dropboxConnStatus), ((TextView) a.findViewById(R.id.syncDropboxStatusTv)).getText().toString());

		assertEquals(List.of("Winterreifen"), remoteZeilen("select notiz from verlauf"));
		assertEquals(List.of("Aral Nord"), remoteZeilen("select name from tankstellen"));
		assertEquals("jpeg-lokal", new String(Files.readAllBytes(LocalCloud.dropboxFile("/photos/lokal.jpg").toPath())));
		// the last-sync time is set and the uploaded rev is kept
		Cursor c = DBZugriff.getCursorRaw("select last_sync,plh1 from sync");
		c.moveToFirst();
		assertTrue(c.getLong(0) > 0);
		assertFalse(c.getString(1).isEmpty());
		c.close();
		assertTrue(((TextView) a.findViewById(R.id.syncTsTv)).getText().toString().contains(":"));

		// reset and restore of the last-sync time
		a.findViewById(R.id.syncResetTsBtn).performClick();
		assertEquals(List.of("0"), zeilen(null, "select last_sync from sync"));
		assertTrue(((TextView) a.findViewById(R.id.syncTsTv)).getText().toString().endsWith("---"));
		assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.syncRestoreTsBtn).getVisibility());
		a.findViewById(R.id.syncRestoreTsBtn).performClick();
		assertNotEquals(List.of("0"), zeilen(null, "select last_sync from sync"));
		assertEquals(android.view.View.GONE, a.findViewById(R.id.syncRestoreTsBtn).getVisibility());
	}

	@Test
	public void mergeMitAndererKopieUndFotoNurAufDropbox() throws Exception {
		long t = System.currentTimeMillis() - 100000;
		einfuegen("verlauf", "kat", -2, "notiz", "bleibt", "tsm", t, "plh0", t, "plh1", t);
		einfuegen("verlauf", "kat", -2, "notiz", "alt", "tsm", t + 1, "plh0", t + 1, "plh1", t + 1);
		einfuegen("verlauf", "kat", -2, "notiz", "remote geloescht", "tsm", t + 2, "plh0", t + 2, "plh1", t + 2);
		einfuegen("cars", "carname", "Golf", "sprit", 1, "tacho_anfang", 10000, "vollgetankt", 1, "plh0", t, "plh1", t);
		syncJetzt();

		// "another device": its copy of dropbox.db with a row added, one changed and one deleted
		File fremd = new File(ctx.getCacheDir(), "fremd.db");
		Files.copy(LocalCloud.dropboxFile("/dropbox.db").toPath(), fremd.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fremd.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		long jetzt = System.currentTimeMillis();
		db.execSQL("insert into verlauf (kat,notiz,tsm,plh0,plh1) values (-2,'remote neu',?,?,?)", new Object[] {jetzt, jetzt, jetzt});
		db.execSQL("update verlauf set notiz='geaendert',plh1=? where notiz='alt'", new Object[] {jetzt});
		db.execSQL("delete from verlauf where notiz='remote geloescht'");
		// a full refuel of car 1 (petrol), whose consumption is worked out on merging
		db.execSQL("insert into verlauf (car,kat,sprit,tsm,tacho,vol,kosten,notiz,plh0,plh1) values (1,0,1,?,10500,40,60,'tanken',?,?)", new Object[] {jetzt - 1, jetzt - 1, jetzt - 1});
		db.close();
		DbxClientV2 fremdClient = new DbxClientV2(DbxRequestConfig.newBuilder("other").build(), LocalCloud.issueDropboxTokens()[0]);
		try (FileInputStream in = new FileInputStream(fremd)) {
			fremdClient.files().uploadBuilder("/dropbox.db").withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
		}
		fremdClient.files().uploadBuilder("/photos/remote.jpg").uploadAndFinish(new java.io.ByteArrayInputStream("jpeg-remote".getBytes()));
		// and a row added here since the first sync
		Thread.sleep(5);
		long lokal = System.currentTimeMillis();
		einfuegen("verlauf", "kat", -2, "notiz", "lokal neu", "tsm", lokal, "plh0", lokal, "plh1", lokal);

		syncJetzt();

		List<String> erwartet = List.of("bleibt", "geaendert", "lokal neu", "remote neu", "tanken");
		assertEquals(erwartet, zeilen(null, "select notiz from verlauf order by notiz"));
		assertEquals(erwartet, remoteZeilen("select notiz from verlauf order by notiz"));
		assertEquals(List.of("500.0|0"), zeilen(null, "select entfernung||'|'||mode from verlauf where kat=0"));
		assertEquals("jpeg-remote", new String(Files.readAllBytes(new File(Datei.getPhotoPath(), "remote.jpg").toPath())));
	}

	@Test
	public void abgelaufenerOderUngueltigerTokenWirdErneuert() throws Exception {
		// expired by its stored expiry: refreshed before the sync starts
		speichereTokens(tokens[0], System.currentTimeMillis() - 1000);
		syncJetzt();
		SharedPreferences p = ctx.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
		String neu = p.getString("access-token", null);
		assertNotEquals(tokens[0], neu);
		assertTrue(LocalCloud.isDropboxTokenValid(neu));
		assertTrue(p.getLong("expires-at", 0) > System.currentTimeMillis() + 3 * 3600 * 1000L);
		assertTrue(LocalCloud.dropboxFile("/dropbox.db").exists());

		// not accepted by Dropbox although not due yet: the invalid-token answer forces a refresh
		LocalCloud.clear();
		tokens = LocalCloud.issueDropboxTokens();
		speichereTokens("nicht-mehr-gueltig", System.currentTimeMillis() + 10 * 3600 * 1000L);
		new Dropbox2(ctx).removeClient();
		syncJetzt();
		assertTrue(LocalCloud.isDropboxTokenValid(p.getString("access-token", null)));
		assertTrue(LocalCloud.dropboxFile("/dropbox.db").exists());
	}

	@Test
	public void widerrufenerZugangMeldetUngueltigenToken() throws Exception {
		// revoked elsewhere: the forced refresh fails too, the sync stops with its message and uploads nothing
		new DbxClientV2(DbxRequestConfig.newBuilder("other").build(), tokens[0]).auth().tokenRevoke();
		syncJetzt();
		assertEquals(ctx.getString(R.string.sync_invalid_accesstoken), ShadowToast.getTextOfLatestToast());
		assertFalse(LocalCloud.dropboxFile("/dropbox.db").exists());
	}

	@Test
	public void trennenWiderruftToken() throws Exception {
		ActivityController<SyncPrefs> ctrl = Robolectric.buildActivity(SyncPrefs.class).setup();
		Activity a = ctrl.get();
		idle();
		((Spinner) a.findViewById(R.id.syncModeSp)).setSelection(0);
		idle();
		Button verbinden = a.findViewById(R.id.syncDbConnectBtn);
		assertEquals(a.getString(R.string.sync_dropboxDisconnBtn), verbinden.getText().toString());
		verbinden.performClick();
		warte(() -> !LocalCloud.isDropboxTokenValid(tokens[0]));

		SharedPreferences p = ctx.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
		assertNull(p.getString("access-token", null));
		assertNull(p.getString("refresh-token", null));
		assertEquals(a.getString(R.string.sync_dropboxDisconnStatus), ((TextView) a.findViewById(R.id.syncDropboxStatusTv)).getText().toString());
		assertFalse(a.findViewById(R.id.syncNowBtn).isEnabled());
		assertEquals("off", ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("syncMode", ""));
		// connecting again opens Dropbox's sign-in screen
		verbinden.performClick();
		assertEquals("com.dropbox.core.android.AuthActivity", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
