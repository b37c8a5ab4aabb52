package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.LocalCloud;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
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

	LocalDocumentsProvider speicher;
	Verwaltung v;

	@Before
	public void basis() {
		speicher = speicherEinrichten();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		v = oeffnen(Verwaltung.class);
	}

	static <T extends Activity> T oeffnen(Class<T> klasse) {
		return Robolectric.buildActivity(klasse).setup().get();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static void eingeben(int id, String text) {
		((EditText) dialog().findViewById(id)).setText(text);
	}

	static void ja() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void neu(Activity a) {
		a.findViewById(R.id.adminListAddBtn).performClick();
		idle();
	}

	static List<String> liste(Activity a) {
		ListView lv = (ListView) a.findViewById(R.id.adminListLv);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++)
			out.add(lv.getItemAtPosition(i).toString());
		return out;
	}

	/** Long-clicks row pos of a list screen, which asks to delete it. */
	static void loeschen(Activity a, int pos) {
		ListView lv = (ListView) a.findViewById(R.id.adminListLv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, 0);
		idle();
	}

	/** Taps the settings row of this key. */
	static void tippen(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) == a.findPreference(key))
				lv.performItemClick(null, i, 0);
		idle();
	}

	/** Taps the visible admin menu row showing text; returns the screen it started, or null. */
	Activity verwaltungZeile(String text) {
		ArrayList<View> tv = new ArrayList<>();
		v.getWindow().getDecorView().findViewsWithText(tv, text, View.FIND_VIEWS_WITH_TEXT);
		((View) tv.get(0).getParent()).performClick();
		idle();
		Intent next = shadowOf(v).getNextStartedActivity();
		return next == null ? null : starten(next);
	}

	@Test
	public void autoPostenUndTankstelleAnlegenUndLoeschen() {
		Activity cars = verwaltungZeile("Cars");
		neu(cars);
		eingeben(R.id.carNameEdt, "Golf");
		((Spinner) dialog().findViewById(R.id.carSpritSp)).setSelection(2);
		eingeben(R.id.carKaufdatumEdt, "01.03.2024");
		ja();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The date \"01.03.2024\""));
		eingeben(R.id.carKaufdatumEdt, "2024-03-01");
		ja();
		assertEquals(Arrays.asList("Golf|2|2024-03-01"), zeilen("select carname,sprit,kaufdatum from cars"));
		assertEquals(Arrays.asList("Golf (Petrol + LPG)"), liste(cars));

		Activity posten = verwaltungZeile("Cost items");
		neu(posten);
		eingeben(R.id.postenNameEdt, "Insurance");
		((Spinner) dialog().findViewById(R.id.postenWhSp)).setSelection(4);
		ja();
		assertEquals(Arrays.asList("Insurance|1|yearly"), zeilen("select name,master_kat,wh from posten"));
		assertEquals(Arrays.asList("Fixed costs: Insurance"), liste(posten));

		Activity ts = verwaltungZeile("Filling stations");
		neu(ts);
		((EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("Aral");
		ja();
		assertEquals(Arrays.asList("Aral"), zeilen("select name from tankstellen"));
		assertEquals(Arrays.asList("Aral"), liste(ts));

		einfuegen("verlauf", "car", 1, "kat", 0, "tankstelle", 1, "plh0", 1002);
		loeschen(ts, 0);
		assertEquals("\"Aral\" is used by 1 entries and can't be deleted.", dialogText());
		String plh0 = zeilen("select plh0 from cars").get(0);
		loeschen(cars, 0);
		assertEquals("Delete \"Golf\" and all its 1 entries?", dialogText());
		ja();
		assertEquals(0, zeilen("select * from verlauf").size());
		assertEquals(Arrays.asList("verlauf|1002", "cars|" + plh0), zeilen("select table_name,creation_ts from deleted order by _id"));
	}

	/** Taps saf_dir and answers the folder picker with this folder. */
	void ordnerWaehlen(Einstellungen e, String ordner) {
		new File(speicher.getBaseDir(), ordner).mkdirs();
		tippen(e, "saf_dir");
		Intent anfrage = shadowOf(e).getNextStartedActivityForResult().intent;
		shadowOf(e).receiveResult(anfrage, Activity.RESULT_OK, new Intent().setData(LocalDocumentsProvider.treeUri(ordner)));
		idle();
	}

	@Test
	public void einstellungenDatenordnerUndThema() throws Exception {
		assertFalse(Datei.safHasPermission());
		Einstellungen e = oeffnen(Einstellungen.class);
		ordnerWaehlen(e, "alt");
		assertEquals(LocalDocumentsProvider.treeUri("alt").toString(), Helper.getPref("saf_dir", "0"));
		assertTrue(Datei.safHasPermission());

		File alt = new File(speicher.getBaseDir(), "alt/carcosts");
		for (String f : new String[] { "backup/ccbk-1.db", "photos/IMG_1.jpg", "photos/PDF_2.pdf", "photos/notiz.txt" }) {
			new File(alt, f).getParentFile().mkdirs();
			Files.write(new File(alt, f).toPath(), f.getBytes());
		}
		ordnerWaehlen(e, "neu");
		File neu = new File(speicher.getBaseDir(), "neu/carcosts");
		assertTrue(new File(neu, "backup/ccbk-1.db").isFile() && new File(neu, "photos/IMG_1.jpg").isFile() && new File(neu, "photos/PDF_2.pdf").isFile());
		assertFalse(new File(neu, "photos/notiz.txt").exists());
		assertEquals(e.getString(R.string.prefs_saf_dir_copied), ShadowToast.getTextOfLatestToast());

		assertEquals(R.style.CustomTheme_Light, Helper.getApplicationTheme());
		tippen(e, "themes");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals(R.style.CustomTheme, Helper.getApplicationTheme());
	}

	Activity menue(int item) {
		assertTrue(Helper.handleCommonMenuItems(v, new RoboMenuItem(item)));
		return starten(shadowOf(v).getNextStartedActivity());
	}

	@Test
	public void hilfeInBeidenSprachenUndAbout() {
		WebView wv = (WebView) ((ViewGroup) menue(R.id.menu_verlauf_help).findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("<h3>Help</h3>"));
		Activity about = menue(R.id.menu_verlauf_about);
		assertEquals(Arrays.asList("Car Costs", "Version 1.0"), texte(about.findViewById(android.R.id.content)).subList(0, 2));
		// Robolectric sets the default locale back for the next test
		Locale.setDefault(Locale.GERMANY);
		for (String key : Arrays.asList("help", "sync_help", "sync_info", "conv_info", "gdrive_help"))
			assertTrue(key, Helper.readAssetText(key).contains("&auml;"));
	}

	@Test
	public void proZeilenOeffnenDenKaufdialog() {
		verwaltungZeile("Backup and restore");
		for (String zeile : Arrays.asList("Currency converter", "Reminders", "Dropbox sync", "Google Drive backup")) {
			assertNull(zeile, verwaltungZeile(zeile));
			assertEquals("\"" + zeile + "\" is a feature of the PRO version. You can get the PRO version on the app's store page.", dialogText());
		}
		ja();
		assertEquals("market://details?id=com.garbenia.carcosts", shadowOf(v).getNextStartedActivity().getDataString());
	}

	@Test
	public void addonCenterUnbezahltLehntKaufAb() {
		AddonCenter a = oeffnen(AddonCenter.class);
		assertEquals("Not bought", text(a, R.id.addonsSyncStatusTv));
		assertEquals("Not bought", text(a, R.id.addonsConvStatusTv));
		assertTrue(a.findViewById(R.id.addonsConvBuyIb).isEnabled());
		a.findViewById(R.id.addonsConvBuyIb).performClick();
		idle();
		assertTrue(dialogText().startsWith("Error: Error purchasing: IabResult: Item not bought: currency_converter"));

		Helper.savePref("waehrung", "RUR", true);
		a = oeffnen(AddonCenter.class);
		assertFalse(a.findViewById(R.id.addonsConvBuyIb).isEnabled());
		assertTrue(text(a, R.id.addonsConvNotSupportedTv).startsWith("[RUR] Your base currency is not covered"));
	}

	@Test
	public void addonCenterBezahltZeigtGekauft() {
		standInsEinrichten();
		IabHelper.testBezahlt = true;
		try {
			AddonCenter a = oeffnen(AddonCenter.class);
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
		assertEquals(c.getString(R.string.conv_updateError), ShadowToast.getTextOfLatestToast());

		LocalCloud.start();
		Helper.savePref("conv_url", LocalCloud.localUrl(LocalCloud.ECB_URL), true);
		tippen(c, "conv_update");
		assertEquals(12, zeilen("select * from rates").size());
		assertEquals(Arrays.asList("1.086"), zeilen("select rate from rates where currency='USD'"));
	}

	@Test
	public void erinnerungAnlegenSetztAlarm() throws Exception {
		String datum = LocalDate.now().plusDays(10).toString();
		long um9 = new SimpleDateFormat("yyyy-MM-dd H").parse(datum + " 9").getTime();
		ReminderList r = oeffnen(ReminderList.class);
		neu(r);
		LinearLayout form = (LinearLayout) dialog().findViewById(android.R.id.custom).findFocus().getParent();
		((EditText) form.getChildAt(0)).setText("Inspection");
		((EditText) form.getChildAt(1)).setText(datum);
		ja();
		assertEquals(Arrays.asList(datum + ": Inspection"), liste(r));
		ShadowAlarmManager am = shadowOf((AlarmManager) r.getSystemService(Context.ALARM_SERVICE));
		assertEquals(um9, am.getNextScheduledAlarm().triggerAtTime);

		loeschen(r, 0);
		ja();
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals(Arrays.asList("alarms", "reminders"), zeilen("select table_name from deleted order by _id"));
	}
}
