package com.garbenia.carcosts.cloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.admin.GdriveBackup;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.LocalCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Drive backup and restore through GdriveBackup against the stand-in Drive of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class GdriveBackupTest extends CloudTestBasis {

	private static final String EMAIL = "fahrer@example.com";

	@Before
	public void setUp() throws Exception {
		LocalCloud.start();
		LocalCloud.clear();
		new DBZugriff(MyApp.getAppCtx()).closeDatabase();
		MyApp.DRIVE_DB_UPLOAD_IN_PROGRESS = false;
		MyApp.DRIVE_PHOTO_UPLOAD_IN_PROGRESS = false;
		shadowOf(AccountManager.get(MyApp.getAppCtx())).addAccount(new Account(EMAIL, "com.google"));
		new File(Datei.getPhotoPath()).mkdirs();
		appStarten();
		notizUeberApp("Oelwechsel");
		Files.write(new File(Datei.getPhotoPath(), "beleg.jpg").toPath(), "jpeg-beleg".getBytes());
	}

	private static List<String> notizen(SQLiteDatabase db) {
		return zeilen(db, "select notiz from verlauf order by notiz");
	}

	/** The stand-in Drive's file of that name (its metadata), or null. */
	private static JsonObject driveDatei(String name) throws Exception {
		File[] list = new File(LocalCloud.dir(), "drive").listFiles();
		if (list != null)
			for (File f : list) {
				if (!f.getName().endsWith(".json"))
					continue;
				JsonObject m = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()))).getAsJsonObject();
				if (m.get("name").getAsString().equals(name))
					return m;
			}
		return null;
	}

	private static byte[] driveInhalt(JsonObject meta) throws Exception {
		return Files.readAllBytes(new File(new File(LocalCloud.dir(), "drive"), meta.get("id").getAsString()).toPath());
	}

	private static GdriveBackup anmeldenUndSichern() throws Exception {
		GdriveBackup a = Robolectric.buildActivity(GdriveBackup.class).setup().get();
		a.findViewById(R.id.gdrive_signin_btn).performClick();
		// the account chooser answers with the account the device holds
		ShadowActivity.IntentForResult anfrage = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(anfrage.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
		warte(() -> driveDatei("gdrive.db") != null && driveInhalt(driveDatei("gdrive.db")).length > 0
				&& driveDatei("beleg.jpg") != null);
		return a;
	}

	@Test
	public void anmeldenSichertDatenbankUndFotos() throws Exception {
		GdriveBackup a = anmeldenUndSichern();

		String ordner = Helper.getPref("drive_name_approot_folder", null);
		assertTrue(ordner.matches("CarCosts_\\d+"));
		JsonObject app = driveDatei(ordner);
		assertEquals("root", app.get("parents").getAsJsonArray().get(0).getAsString());
		JsonObject db = driveDatei("gdrive.db");
		assertEquals(driveDatei("db").get("id"), db.get("parents").getAsJsonArray().get(0));
		assertEquals(app.get("id"), driveDatei("db").get("parents").getAsJsonArray().get(0));
		assertEquals(driveDatei("photos").get("id"), driveDatei("beleg.jpg").get("parents").getAsJsonArray().get(0));
		assertEquals("jpeg-beleg", new String(driveInhalt(driveDatei("beleg.jpg"))));

		File kopie = new File(a.getCacheDir(), "gdrive.db");
		Files.write(kopie.toPath(), driveInhalt(db));
		SQLiteDatabase sdb = SQLiteDatabase.openDatabase(kopie.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(List.of("Oelwechsel"), notizen(sdb));
		sdb.close();

		String status = ((TextView) a.findViewById(R.id.gdrive_status_tv)).getText().toString();
		assertTrue(status, status.contains(EMAIL));
		assertTrue(((TextView) a.findViewById(R.id.gdrive_status_description_tv)).getText().toString().contains(ordner));
	}

	@Test
	public void wiederherstellenUndAbmelden() throws Exception {
		anmeldenUndSichern();
		// changes after the backup
		einfuegen("verlauf", "kat", -2, "notiz", "Nach der Sicherung", "tsm", System.currentTimeMillis());
		new File(Datei.getPhotoPath(), "beleg.jpg").delete();

		GdriveBackup a = Robolectric.buildActivity(GdriveBackup.class).setup().get();
		View restore = a.findViewById(R.id.gdrive_restore_btn);
		assertTrue(restore.isEnabled());
		AlertDialog vorher = ShadowAlertDialog.getLatestAlertDialog();
		restore.performClick();
		warte(() -> ShadowAlertDialog.getLatestAlertDialog() != vorher);
		AlertDialog frage = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.admin_msg_restore), shadowOf(frage).getMessage().toString());
		frage.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		warte(() -> new File(Datei.getPhotoPath(), "beleg.jpg").length() == "jpeg-beleg".length());

		assertEquals(List.of("Oelwechsel"), notizen(null));
		assertEquals("jpeg-beleg", new String(Files.readAllBytes(new File(Datei.getPhotoPath(), "beleg.jpg").toPath())));
		assertEquals(a.getString(R.string.admin_msg_restore_complete), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		a.findViewById(R.id.gdrive_signout_btn).performClick();
		assertNull(Helper.getPref("drive_signin_email", null));
		assertEquals(a.getString(R.string.gdrive_status_notsignedin), ((TextView) a.findViewById(R.id.gdrive_status_tv)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.gdrive_signin_btn).getVisibility());
		assertFalse(a.findViewById(R.id.gdrive_restore_btn).isEnabled());

		a.findViewById(R.id.gdrive_help_btn).performClick();
		assertEquals("gdrive_help", shadowOf(a).getNextStartedActivity().getStringExtra("content"));
	}
}
