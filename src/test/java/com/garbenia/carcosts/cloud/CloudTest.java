/*
 * Runs Dropbox sync and Google Drive backup of the app against `LocalCloud`, a local file store
 * reached through a server whose port the system property `standin.port` holds. Each test starts
 * from a cleared `LocalCloud`, no Dropbox client and an existing photo folder. `verbinden` walks
 * the Dropbox sign-in, and `syncJetzt` starts a manual sync in `SyncPrefs`. Work that finishes on
 * other threads is awaited with `warte`, which polls a condition while idling the main looper.
 * Tests redirect `standin.port` to a failing or closed port and then restore it, to check how sync
 * and upload behave after a failure.
 */
package com.garbenia.carcosts.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.Spinner;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.DriveServiceHelper;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.admin.GdriveBackup;
import com.garbenia.carcosts.gui.admin.SyncPrefs;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;
import com.google.android.gms.tasks.Task;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LocalCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dropbox sync and Google Drive backup on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest extends AppStart {

	private static final String NOTIZEN = "select notiz from verlauf order by notiz";
	private Context ctx;
	/**
	 * The access token stored right after sign-in; later compared to see it was refreshed, then
	 * revoked.
	 */
	private String zugang;

	@Before
	public void setUp() {
		ctx = MyApp.getAppCtx();
		standInsEinrichten();
		LocalCloud.clear();
		new Dropbox2(ctx).removeClient();
		new File(Datei.getPhotoPath()).mkdirs();
	}

	/** Connect in SyncPrefs; the Dropbox sign-in page, opened in the browser, answers with a code. */
	private void verbinden() {
		// The browser's sign-in page carries the `state` the app sent; it is echoed back in the
		// redirect, together with a code from `LocalCloud`.
		ActivityController<SyncPrefs> sp = Robolectric.buildActivity(SyncPrefs.class).setup();
		sp.get().findViewById(R.id.syncDbConnectBtn).performClick();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(sp.get()).getNextStartedActivity()).setup();
		idle();
		Uri seite = shadowOf(auth.get()).getNextStartedActivity().getData();
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + Dropbox2.APP_KEY + "://1/connect").buildUpon()
				.appendQueryParameter("oauth_token", "oauth2code:").appendQueryParameter("oauth_token_secret", LocalCloud.issueDropboxCode())
				.appendQueryParameter("uid", "1").appendQueryParameter("state", seite.getQueryParameter("state")).build()));
		// Pausing and resuming `SyncPrefs` lets it pick up the result of the sign-in on resume.
		sp.pause().resume();
		idle();
		assertEquals(sp.get().getString(R.string.sync_dropboxConnStatus), text(sp.get(), R.id.syncDropboxStatusTv));
		zugang = ctx.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE).getString("access-token", null);
	}

	private static List<String> notizen(File datei) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(datei.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		List<String> out = zeilen(db, NOTIZEN);
		db.close();
		return out;
	}

	private static void warte(Callable<Boolean> b) throws Exception {
		// Gives up with "timed out" after 30 seconds. Idling between polls runs callbacks posted
		// to the main thread, which some conditions depend on.
		long ende = System.currentTimeMillis() + 30000;
		while (!b.call()) {
			assertTrue("timed out", System.currentTimeMillis() < ende);
			idle();
			Thread.sleep(20);
		}
		// A last idle runs what was posted after the condition became true.
		idle();
	}

	/** SyncPrefs in manual mode: "sync now", until the sync has ended. */
	private SyncPrefs syncJetzt() throws Exception {
		SyncPrefs a = (SyncPrefs) starten(new Intent(ctx, SyncPrefs.class));
		((Spinner) a.findViewById(R.id.syncModeSp)).setSelection(2);
		idle();
		a.findViewById(R.id.syncNowBtn).performClick();
		// `MyApp.syncRunning` turns false when the sync has ended, whether it succeeded or failed.
		warte(() -> !MyApp.syncRunning);
		return a;
	}

	@Test
	public void anmeldenErsterSyncErneuertTokenLaedtHochUndTrennenWiderruft() throws Exception {
		// a stored mode without a connection: sync stays off and can't be started
		Helper.savePref("syncMode", "manual", true);
		SyncPrefs getrennt = (SyncPrefs) starten(new Intent(ctx, SyncPrefs.class));
		assertFalse(getrennt.findViewById(R.id.syncNowBtn).isEnabled());
		assertEquals(3, ((Spinner) getrennt.findViewById(R.id.syncModeSp)).getSelectedItemPosition());
		verbinden();
		notizEingeben(starten().get(), "Winterreifen");
		Files.write(new File(Datei.getPhotoPath(), "lokal.jpg").toPath(), "jpeg-lokal".getBytes());
		// an expired access token is refreshed first
		SharedPreferences p = ctx.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
		// An expiry time in the distant past makes the stored token count as expired.
		p.edit().putLong("expires-at", 1000).commit();
		SyncPrefs a = syncJetzt();
		assertNotEquals(zugang, p.getString("access-token", null));
		assertEquals(a.getString(R.string.sync_dropboxConnStatus), text(a, R.id.syncDropboxStatusTv));
		assertEquals(List.of("Winterreifen"), notizen(LocalCloud.dropboxFile("/dropbox.db")));
		// The local photo is uploaded under `/photos` on Dropbox.
		assertEquals("jpeg-lokal", Files.readString(LocalCloud.dropboxFile("/photos/lokal.jpg").toPath()));

		// When connected, the same button disconnects; the revoke runs in the background, hence
		// the wait.
		a.findViewById(R.id.syncDbConnectBtn).performClick();
		warte(() -> !LocalCloud.isDropboxTokenValid(zugang));
		assertNull(p.getString("refresh-token", null));
		assertEquals("off", Helper.getPref("syncMode", ""));
	}

	@Test
	public void mergeMitAndererKopieUndFotoNurAufDropbox() throws Exception {
		// Timestamps in the past, each row one millisecond after the last, so the other device's
		// changes at `jetzt` are newer.
		long t = System.currentTimeMillis() - 100000;
		for (String notiz : List.of("bleibt", "alt", "remote geloescht"))
			einfuegen("verlauf", "kat", -2, "notiz", notiz, "tsm", ++t, "plh0", t, "plh1", t);
		einfuegen("cars", "carname", "Golf", "sprit", 1, "tacho_anfang", 10000, "vollgetankt", 1, "plh0", t, "plh1", t);
		verbinden();
		syncJetzt();

		// "another device" adds, changes and deletes rows
		File fremd = new File(ctx.getCacheDir(), "fremd.db");
		// The copy starts from what the first sync uploaded, as another device would.
		Files.copy(LocalCloud.dropboxFile("/dropbox.db").toPath(), fremd.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(fremd.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		long jetzt = System.currentTimeMillis();
		db.execSQL("insert into verlauf (kat,notiz,tsm,plh0,plh1) values (-2,'remote neu',?,?,?)", new Object[] {jetzt, jetzt, jetzt});
		db.execSQL("update verlauf set notiz='geaendert',plh1=? where notiz='alt'", new Object[] {jetzt});
		db.execSQL("delete from verlauf where notiz='remote geloescht'");
		// a full refuel, whose consumption the merge works out
		db.execSQL("insert into verlauf (car,kat,sprit,tsm,tacho,vol,kosten,notiz,plh0,plh1) values (1,0,1,?,10500,40,60,'tanken',?,?)", new Object[] {jetzt - 1, jetzt - 1, jetzt - 1});
		db.close();
		// A second client with its own token overwrites the uploaded database and adds a photo
		// only on Dropbox.
		DbxClientV2 fremdClient = new DbxClientV2(DbxRequestConfig.newBuilder("other").build(), LocalCloud.issueDropboxTokens()[0]);
		try (FileInputStream in = new FileInputStream(fremd)) {
			fremdClient.files().uploadBuilder("/dropbox.db").withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
		}
		fremdClient.files().uploadBuilder("/photos/remote.jpg").uploadAndFinish(new java.io.ByteArrayInputStream("jpeg-remote".getBytes()));
		// and a row added here
		Thread.sleep(5);
		long lokal = System.currentTimeMillis();
		einfuegen("verlauf", "kat", -2, "notiz", "lokal neu", "tsm", lokal, "plh0", lokal, "plh1", lokal);

		// Dropbox answers the first request with a server error: the sync stops and overwrites nothing
		String port = System.getProperty("standin.port");
		HttpServer gestoert = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with status 500 and resets `standin.port` inside the handler, so requests after
		// the first go to the working server again.
		gestoert.createContext("/", x -> {
			System.setProperty("standin.port", port);
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		gestoert.start();
		System.setProperty("standin.port", "" + gestoert.getAddress().getPort());
		syncJetzt();
		gestoert.stop(0);
		assertEquals(ctx.getString(R.string.sync_errorMsg), ShadowToast.getTextOfLatestToast());
		// The failed sync did not overwrite the remote file: the other device's row is still
		// there.
		assertTrue(notizen(LocalCloud.dropboxFile("/dropbox.db")).contains("remote neu"));

		syncJetzt();

		// Kept: both sides' new rows, the remote edit; gone: the row deleted remotely.
		List<String> erwartet = List.of("bleibt", "geaendert", "lokal neu", "remote neu", "tanken");
		assertEquals(erwartet, zeilen(NOTIZEN));
		assertEquals(erwartet, notizen(LocalCloud.dropboxFile("/dropbox.db")));
		// The merged refuel got its distance from the odometer, 500 km.
		assertEquals(List.of("500|0"), zeilen("select entfernung,mode from verlauf where kat=0"));
		assertEquals("jpeg-remote", Files.readString(new File(Datei.getPhotoPath(), "remote.jpg").toPath()));
	}

	private static <T> Task<T> fertig(Task<T> t) throws Exception {
		warte(t::isComplete);
		return t;
	}

	/** The stand-in Drive's content file of that name, or null. */
	private static File driveDatei(String name) throws Exception {
		File drive = new File(LocalCloud.dir(), "drive");
		// Each Drive file is a metadata `.json` naming it plus a content file named by its id; a
		// missing folder lists as null and yields no match.
		File[] list = drive.listFiles((d, n) -> n.endsWith(".json"));
		for (File f : list == null ? new File[0] : list) {
			JsonObject m = JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
			if (m.get("name").getAsString().equals(name))
				return new File(drive, m.get("id").getAsString());
		}
		return null;
	}

	@Test
	public void gdriveSichernWiederherstellenAbmelden() throws Exception {
		String email = "fahrer@example.com";
		shadowOf(AccountManager.get(ctx)).addAccount(new Account(email, "com.google"));
		notizEingeben(starten().get(), "Oelwechsel");
		File beleg = new File(Datei.getPhotoPath(), "beleg.jpg");
		Files.write(beleg.toPath(), "jpeg-beleg".getBytes());
		// more photos than Drive lists on one page
		for (int i = 0; i < 100; i++)
			Files.write(new File(Datei.getPhotoPath(), "p" + i + ".jpg").toPath(), new byte[] {1});

		GdriveBackup a = (GdriveBackup) starten(new Intent(ctx, GdriveBackup.class));
		a.findViewById(R.id.gdrive_signin_btn).performClick();
		antworten(a, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email));
		// each Drive file is stored as content and metadata: 3 folders, the database and 101 photos
		warte(() -> driveDatei("gdrive.db") != null && driveDatei("gdrive.db").length() > 0 && new File(LocalCloud.dir(), "drive").list().length == 2 * 105);
		assertEquals(List.of("Oelwechsel"), notizen(driveDatei("gdrive.db")));
		assertEquals("jpeg-beleg", Files.readString(driveDatei("beleg.jpg").toPath()));
		assertTrue(text(a, R.id.gdrive_status_tv).contains(email));

		einfuegen("verlauf", "kat", -2, "notiz", "Nach der Sicherung", "tsm", System.currentTimeMillis());
		// Emptying the photo folder shows the restore brings photos back.
		for (File f : new File(Datei.getPhotoPath()).listFiles())
			f.delete();
		// The restore dialog opens asynchronously; it is recognised as a dialog different from the
		// last one.
		AlertDialog vorher = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.gdrive_restore_btn).performClick();
		warte(() -> ShadowAlertDialog.getLatestAlertDialog() != vorher);
		assertEquals(a.getString(R.string.admin_msg_restore), dialogText());
		ja();
		warte(() -> beleg.length() == "jpeg-beleg".length() && new File(Datei.getPhotoPath()).list().length == 101);
		assertEquals(List.of("Oelwechsel"), zeilen(NOTIZEN));
		assertEquals(a.getString(R.string.admin_msg_restore_complete), dialogText());

		// a network drop in a DB upload, and a photo upload from a data folder that has gone: later uploads still run
		DriveServiceHelper drive = Helper.driveSignInWithEmail(ctx);
		String port = System.getProperty("standin.port");
		// The socket only obtains a free port and closes it, so nothing listens there and the
		// upload fails to connect.
		try (ServerSocket frei = new ServerSocket(0)) {
			System.setProperty("standin.port", "" + frei.getLocalPort());
		}
		assertFalse(fertig(drive.uploadDB()).isSuccessful());
		System.setProperty("standin.port", port);
		// A data folder in a documents tree named "weg" that is not there, so the photo upload
		// fails.
		Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("weg").toString(), true);
		assertFalse(fertig(drive.uploadPhotos()).isSuccessful());
		Helper.savePref("saf_dir", "0", true);
		einfuegen("verlauf", "kat", -2, "notiz", "Nach dem Ausfall", "tsm", System.currentTimeMillis());
		Files.write(new File(Datei.getPhotoPath(), "neu.jpg").toPath(), "jpeg-neu".getBytes());
		// After the failures, both uploads succeed again and carry the newer row and photo.
		assertTrue(fertig(drive.uploadDB()).isSuccessful());
		assertTrue(fertig(drive.uploadPhotos()).isSuccessful());
		assertEquals(List.of("Nach dem Ausfall", "Oelwechsel"), notizen(driveDatei("gdrive.db")));
		assertEquals("jpeg-neu", Files.readString(driveDatei("neu.jpg").toPath()));

		a.findViewById(R.id.gdrive_signout_btn).performClick();
		// Signing out clears the stored email and resets the status text.
		assertNull(Helper.getPref("drive_signin_email", null));
		assertEquals(a.getString(R.string.gdrive_status_notsignedin), text(a, R.id.gdrive_status_tv));
	}
}
