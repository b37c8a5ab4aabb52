/*
 * Robolectric tests of the admin screens run on top of AppStart, whose helpers insert rows, query
 * tables, answer dialogs and drain the looper. They check what is stored and shown in several
 * cases. Creating and deleting cars, cost items and stations follows each item's usage rules.
 * Settings cover data-folder changes with file copying and theme switching. Help and about pages
 * render, and PRO rows are gated. The add-on centre shows its purchase states, exchange rates are
 * updated, and reminders arm alarms and post notifications. basis opens a fresh Verwaltung before
 * each test.
 */
package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.vending.billing.IabHelper;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.admin.AddonCenter;
import com.garbenia.carcosts.gui.admin.ConvPrefs;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.admin.ReminderList;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The admin menu and its screens, the PRO gate, the add-on centre with the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerwaltungTest extends AppStart {

	/**
	 * The admin menu activity every test starts from.
	 */
	Verwaltung v;

	@Before
	public void basis() {
		// AsyncTasks then run synchronously on the calling thread, so their effects are visible as
		// soon as a click returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		v = oeffnen(Verwaltung.class);
	}

	/**
	 * setup() drives the activity through create, start and resume.
	 */
	static <T extends Activity> T oeffnen(Class<T> klasse) {
		return Robolectric.buildActivity(klasse).setup().get();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void eingeben(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	static void neu(Activity a) {
		a.findViewById(R.id.adminListAddBtn).performClick();
		idle();
	}

	static List<String> liste(Activity a) {
		return texte(a.findViewById(R.id.adminListLv));
	}

	static void loeschen(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.adminListLv);
		// A long press on a row starts that screen's delete flow, which answers with a dialog.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
		idle();
	}

	static void tippen(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		// The row is found by identity with the preference object, then clicked.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) == a.findPreference(key))
				lv.performItemClick(null, i, 0);
		idle();
	}

	@Test
	public void autoPostenUndTankstelleAnlegenUndLoeschen() throws Exception {
		Activity cars = verwaltungZeile(v, "Cars");
		neu(cars);
		eingeben(R.id.carNameEdt, "Golf");
		((Spinner) dialog().findViewById(R.id.carSpritSp)).setSelection(2);
		eingeben(R.id.carKaufdatumEdt, "01.03.2024");
		ja();
		// A non-ISO purchase date is refused with a toast and the dialog stays, so the ISO date
		// can be entered and confirmed again.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The date \"01.03.2024\""));
		eingeben(R.id.carKaufdatumEdt, "2024-03-01");
		ja();
		// Spinner position 2 is stored as sprit 2 and listed as "Petrol + LPG".
		assertEquals(List.of("Golf|2|2024-03-01"), zeilen("select carname,sprit,kaufdatum from cars"));
		assertEquals(List.of("Golf (Petrol + LPG)"), liste(cars));

		Activity posten = verwaltungZeile(v, "Cost items");
		neu(posten);
		eingeben(R.id.postenNameEdt, "Insurance");
		((Spinner) dialog().findViewById(R.id.postenWhSp)).setSelection(4);
		ja();
		assertEquals(List.of("Insurance|1|yearly"), zeilen("select name,master_kat,wh from posten"));
		assertEquals(List.of("Fixed costs: Insurance"), liste(posten));

		Activity ts = verwaltungZeile(v, "Filling stations");
		neu(ts);
		((EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("Aral");
		ja();
		assertEquals(List.of("Aral"), zeilen("select name from tankstellen"));

		einfuegen("verlauf", "car", 1, "kat", 0, "tankstelle", 1, "plh0", 1002);
		einfuegen("verlauf", "car", 1, "kat", 1, "plh0", 1003);
		File foto = new File(Datei.getPhotoPath(), "IMG_1.jpg");
		foto.getParentFile().mkdirs();
		Files.write(foto.toPath(), new byte[1]);
		einfuegen("fotos", "entry_type", "verlauf", "entry_id", 2, "file_name", "IMG_1.jpg", "plh0", 1004);
		// A station or cost item still referenced by an entry cannot be deleted; the dialog
		// reports the usage count instead.
		loeschen(ts, 0);
		assertEquals("\"Aral\" is used by 1 entries and can't be deleted.", dialogText());
		loeschen(posten, 0);
		assertEquals("\"Insurance\" is used by 1 entries and can't be deleted.", dialogText());
		// The car's plh0 is read before deletion because it must reappear as creation_ts in the
		// deleted table.
		String plh0 = zeilen("select plh0 from cars").get(0);
		loeschen(cars, 0);
		assertEquals("Delete \"Golf\" and all its 2 entries?", dialogText());
		ja();
		assertEquals(0, zeilen("select * from verlauf").size() + zeilen("select * from fotos").size());
		assertFalse(foto.exists());
		// Deleting the car removes its two entries, the photo row and the photo file. Each removal
		// is logged with the deleted row's plh0, in the order photos, entries, car.
		assertEquals(List.of("fotos|1004", "verlauf|1002", "verlauf|1003", "cars|" + plh0), zeilen("select table_name,creation_ts from deleted order by _id"));
	}

	/**
	 * The picker's result is answered with a tree URI for a folder created under the local storage
	 * root.
	 */
	void ordnerWaehlen(Einstellungen e, String ordner) {
		new File(speicher.getBaseDir(), ordner).mkdirs();
		tippen(e, "saf_dir");
		antworten(e, new Intent().setData(LocalDocumentsProvider.treeUri(ordner)));
	}

	@Test
	public void einstellungenDatenordnerUndThema() throws Exception {
		assertFalse(Datei.safHasPermission());
		// The main screen is started and stopped so the theme check at the end sees it come back.
		ActivityController<? extends Activity> host = starten();
		host.pause().stop();
		Einstellungen e = oeffnen(Einstellungen.class);
		ordnerWaehlen(e, "alt");
		assertEquals("Internal storage/alt", e.findPreference("saf_dir").getSummary());
		assertEquals(LocalDocumentsProvider.treeUri("alt").toString(), Helper.getPref("saf_dir", "0"));
		assertTrue(Datei.safHasPermission());

		File alt = new File(speicher.getBaseDir(), "alt/carcosts");
		for (String f : new String[] { "backup/ccbk-1.db", "photos/IMG_1.jpg", "photos/notiz.txt" }) {
			new File(alt, f).getParentFile().mkdirs();
			Files.write(new File(alt, f).toPath(), f.getBytes());
		}
		ordnerWaehlen(e, "neu");
		File neu = new File(speicher.getBaseDir(), "neu/carcosts");
		// Moving the data folder copies backups and photos, but not the .txt file in the photo
		// folder.
		assertTrue(new File(neu, "backup/ccbk-1.db").isFile() && new File(neu, "photos/IMG_1.jpg").isFile());
		assertFalse(new File(neu, "photos/notiz.txt").exists());
		assertEquals(e.getString(R.string.prefs_saf_dir_copied), ShadowToast.getTextOfLatestToast());
		// an old folder with photos and no backup folder still hands its photos on
		assertTrue(new File(neu, "backup/ccbk-1.db").delete() && new File(neu, "backup").delete());
		ordnerWaehlen(e, "dritt");
		assertTrue(new File(speicher.getBaseDir(), "dritt/carcosts/photos/IMG_1.jpg").isFile());
		assertEquals(e.getString(R.string.prefs_saf_dir_copied), ShadowToast.getTextOfLatestToast());
		// an old tree that can't be reached still reports its error
		assertEquals("Error accessing source dir", Datei.copyFilesFromOldSAFToNewSAF(LocalDocumentsProvider.treeUri("fehlt"),
				LocalDocumentsProvider.treeUri("dritt"), MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, MyApp.FILESSUFFIX_PHOTO));

		// The default theme is light; picking item 1 in the themes dialog switches to the dark
		// style.
		assertEquals(R.style.CustomTheme_Light, Helper.getApplicationTheme());
		tippen(e, "themes");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(R.style.CustomTheme, Helper.getApplicationTheme());
		// the main screen, returned to, shows the new theme
		host.restart();
		// Restarting the main screen must pick up the changed theme.
		idle();
		assertEquals(R.style.CustomTheme, ((ContextThemeWrapper) host.get()).getThemeResId());
	}

	Activity menue(int item) {
		// Common menu items are handled by Helper, and the activity they start is then launched.
		assertTrue(Helper.handleCommonMenuItems(v, new RoboMenuItem(item)));
		return starten(shadowOf(v).getNextStartedActivity());
	}

	@Test
	public void hilfeInBeidenSprachenUndAbout() {
		WebView wv = (WebView) ((ViewGroup) menue(R.id.menu_verlauf_help).findViewById(android.R.id.content)).getChildAt(0);
		// The help page's HTML is read from what the WebView was given.
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<h3>Help</h3>"));
		Activity about = menue(R.id.menu_verlauf_about);
		assertEquals(List.of("Car Costs", "Version 1.0"), texte(about.findViewById(android.R.id.content)).subList(0, 2));
		// Robolectric sets the default locale back for the next test
		Locale.setDefault(Locale.GERMANY);
		for (String key : List.of("help", "sync_help", "sync_info", "conv_info", "gdrive_help"))
			assertTrue(key, Helper.readAssetText(key).contains("&auml;"));
	}

	@Test
	public void proZeilenOeffnenDenKaufdialog() {
		verwaltungZeile(v, "Backup and restore");
		for (String zeile : List.of("Currency converter", "Reminders", "Dropbox sync", "Google Drive backup")) {
			// Each PRO row opens no screen, returns null and shows the purchase dialog instead.
			assertNull(zeile, verwaltungZeile(v, zeile));
			assertTrue(dialogText().startsWith("\"" + zeile + "\" is a feature of the PRO version."));
		}
		// Confirming the last dialog starts a view intent whose data string is checked.
		ja();
		assertEquals("market://details?id=com.garbenia.carcosts", shadowOf(v).getNextStartedActivity().getDataString());
	}

	@Test
	public void addonCenterUnbezahltLehntKaufAbBezahltZeigtGekauft() {
		AddonCenter a = oeffnen(AddonCenter.class);
		assertEquals("Not bought", text(a, R.id.addonsSyncStatusTv));
		assertEquals("Not bought", text(a, R.id.addonsConvStatusTv));
		assertTrue(a.findViewById(R.id.addonsConvBuyIb).isEnabled());
		// Buying while unpaid ends in an error dialog naming the currency_converter item.
		a.findViewById(R.id.addonsConvBuyIb).performClick();
		idle();
		assertTrue(dialogText().startsWith("Error: Error purchasing: IabResult: Item not bought: currency_converter"));

		// With RUR as base currency the converter cannot be bought and the screen explains why.
		Helper.savePref("waehrung", "RUR", true);
		a = oeffnen(AddonCenter.class);
		assertFalse(a.findViewById(R.id.addonsConvBuyIb).isEnabled());
		assertTrue(text(a, R.id.addonsConvNotSupportedTv).startsWith("[RUR] Your base currency is not covered"));

		// With this flag set, both add-ons show as purchased; finally resets the static flag so
		// later tests start unpaid.
		IabHelper.testBezahlt = true;
		try {
			a = oeffnen(AddonCenter.class);
			assertEquals("Purchased", text(a, R.id.addonsSyncStatusTv));
			assertEquals("Purchased", text(a, R.id.addonsConvStatusTv));
		} finally {
			IabHelper.testBezahlt = false;
		}
	}

	@Test
	public void kurseVomServerSpeichernUndFehlerMelden() {
		Helper.savePref("conv_url", "http://127.0.0.1:1/eurofxref-daily.xml", true);
		ConvPrefs c = oeffnen(ConvPrefs.class);
		tippen(c, "conv_update");
		// The first update fails and shows conv_updateError; after standInsEinrichten() the same
		// tap stores 12 rates, with the USD rate checked.
		assertEquals(c.getString(R.string.conv_updateError), ShadowToast.getTextOfLatestToast());

		standInsEinrichten();
		tippen(c, "conv_update");
		assertEquals(List.of("12|1.086"), zeilen("select count(*),(select rate from rates where currency='USD') from rates"));
	}

	@Test
	public void erinnerungAnlegenSetztAlarmDerMeldet() throws Exception {
		// past, done or distance alarms are not armed
		einfuegen("alarms", "reminder_id", 9, "tsm", 1000);
		// Three alarms of reminder 9 are inserted: one in the past, one marked done and one
		// triggered by odometer.
		einfuegen("alarms", "reminder_id", 9, "tsm", System.currentTimeMillis() + 100000, "erledigt", 1);
		einfuegen("alarms", "reminder_id", 9, "type", "tacho", "tacho", 50000);
		String datum = LocalDate.now().plusDays(10).toString();
		ReminderList r = oeffnen(ReminderList.class);
		neu(r);
		LinearLayout form = (LinearLayout) dialog().findViewById(android.R.id.custom).findFocus().getParent();
		((EditText) form.getChildAt(0)).setText("Inspection");
		((EditText) form.getChildAt(1)).setText(datum);
		ja();
		assertEquals(List.of(datum + ": Inspection"), liste(r));
		ShadowAlarmManager am = shadowOf((AlarmManager) r.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> alarme = am.getScheduledAlarms();
		assertEquals(1, alarme.size());
		// The only scheduled alarm is the new reminder's, set for 9:00 local time on its date.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd H").parse(datum + " 9").getTime(), alarme.get(0).getTriggerAtMs());
		// Firing its PendingIntent must post a notification whose text is the reminder title.
		alarme.get(0).operation.send();
		idle();
		NotificationManager n = (NotificationManager) r.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Inspection", shadowOf(shadowOf(n).getAllNotifications().get(0)).getContentText().toString());

		loeschen(r, 0);
		ja();
		// Deleting the reminder cancels its alarm and logs both the alarm and the reminder in
		// deleted.
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals(List.of("alarms", "reminders"), zeilen("select table_name from deleted order by _id"));
	}
}
