package com.garbenia.carcosts.stats;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.statistik.StatistikFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

import static com.garbenia.carcosts.core.AppStart.einfuegen;
import static org.robolectric.Shadows.shadowOf;

/**
 * Entries of two cars in 2024/2025, inserted into carcosts.db, and the started app showing the
 * statistics tab. The stored default period is 1 Jan to 30 Jun 2025 (custom, 6 months).
 */
public abstract class StatsTestBasis {

	static final int DIESEL = 0, BENZIN = 1, LPG = 2;
	private Locale altLocale;
	SQLiteDatabase db;

	/** MyApp's selection and the fragment's category are static and would outlive a test. */
	static void selektionZuruecksetzen() throws Exception {
		MyApp.selectedCarId = 0;
		MyApp.selectedZrPos = -1;
		MyApp.statistikZeitraumLoaded = false;
		MyApp.zeitraumParamStatistik = new ZeitraumParam();
		Field kat = StatistikFragment.class.getDeclaredField("statKat");
		kat.setAccessible(true);
		kat.set(null, "kennwerte");
	}

	@Before
	public void setUp() throws Exception {
		altLocale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		MyApp.appVersion = 1;
		selektionZuruecksetzen();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.garbenia.carcosts_preferences", 0).edit()
				.putString("vol", "l").putString("verbrauch", "l/100km").putString("entfernung", "km")
				.putString("waehrung", "EUR").putString("dateFormat", "yyyy-MM-dd").putString("timeFormat", "H:mm")
				.putInt("version", 999999).commit();
		db = new Datenbank(RuntimeEnvironment.getApplication()).getWritableDatabase();
		auto(1, "Alpha", 0, 10000, 50, 0);
		auto(2, "Beta", 2, 5000, 40, 30);
		station(1, "Cheap Oil");
		station(2, "Dear Gas");
		posten(1, "Insurance", 1, "yearly", 1);
		posten(2, "Service", 2, "none", 0);
		// car 1, diesel: full, full, partial, full
		tanken(1, DIESEL, ms(2025, 1, 10), 10500, 30, 45, 500, false, 1);
		tanken(1, DIESEL, ms(2025, 3, 10), 11100, 36, 54, 600, false, 2);
		tanken(1, DIESEL, ms(2025, 5, 10), 11500, 20, 32, 400, true, 1);
		tankenVoll(tanken(1, DIESEL, ms(2025, 6, 10), 12000, 34, 51, 500, false, 2), 900, 54);
		// car 2: petrol and LPG
		tanken(2, BENZIN, ms(2025, 2, 15), 5400, 40, 68, 400, false, 1);
		tanken(2, LPG, ms(2025, 4, 15), 5900, 45, 36, 500, false, 2);
		zahlung(1, 1, ms(2025, 1, 20), 600);
		zahlung(1, 2, ms(2025, 4, 20), 240);
		zahlung(2, 2, ms(2025, 6, 20), 120);
		zahlung(1, 2, ms(2024, 11, 5), 300);   // before the period
		zahlung(2, 2, ms(2025, 7, 20), 90);    // after the period
		einfuegen("zeitraumDefault", "category", "statistic", "position", 1, "ms_from", ms(2025, 1, 1), "ms_to", ms(2025, 7, 1) - 1);   // position 1: custom
	}

	@After
	public void tearDown() throws Exception {
		selektionZuruecksetzen();
		db.close();
		Locale.setDefault(altLocale);
	}

	static long ms(int jahr, int monat, int tag) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(jahr, monat - 1, tag);
		return c.getTimeInMillis();
	}

	void auto(int id, String name, int antrieb, double tachoAnfang, double tank, double tank2) {
		einfuegen("cars", "_id", id, "carname", name, "sprit", antrieb, "tacho_anfang", tachoAnfang, "vollgetankt", 1, "tankinhalt", tank,
				"lpg_tankinhalt", tank2);
	}

	void station(int id, String name) {
		einfuegen("tankstellen", "_id", id, "name", name);
	}

	void posten(int id, String name, int masterKat, String wh, int whAktiv) {
		einfuegen("posten", "_id", id, "name", name, "master_kat", masterKat, "wh", wh, "wh_aktiv", whAktiv);
	}

	/** A refuel; a full one gets its own amount and distance as the consumption basis. */
	long tanken(int car, int sprit, long tsm, double tacho, double vol, double kosten, double entf, boolean teil, int station) {
		return einfuegen("verlauf", "car", car, "kat", 0, "sprit", sprit, "tsm", tsm, "ts", new java.text.SimpleDateFormat("yyyy-MM-dd").format(tsm),
				"tacho", tacho, "vol0", vol, "kosten", kosten, "entfernung0", entf, "teilbetankung", teil ? 1 : 0, "entfernung", teil ? 0 : entf,
				"vol", teil ? 0 : vol, "tankstelle", station, "autobahn", 50, "landstrasse", 30, "stadt", 20);
	}

	void tankenVoll(long id, double entf, double vol) {
		ContentValues v = new ContentValues();
		v.put("entfernung", entf);
		v.put("vol", vol);
		db.update("verlauf", v, "_id=" + id, null);
	}

	void zahlung(int car, int posten, long tsm, double kosten) {
		einfuegen("verlauf", "car", car, "kat", posten, "master_kat", posten, "tsm", tsm, "ts", new java.text.SimpleDateFormat("yyyy-MM-dd").format(tsm),
				"kosten", kosten);
	}

	/** Starts the app and shows the statistics tab. */
	ActivityController<? extends Activity> starten() throws Exception {
		ActivityController<? extends Activity> host = com.garbenia.carcosts.core.AppStart.starten();
		idle();   // the history tab's delayed menu set-up, as before a user's tap
		host.get().getActionBar().setSelectedNavigationItem(1);
		idle();
		return host;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	static StatistikFragment fragment(Activity host) {
		for (Fragment f : ((FragmentActivity) host).getSupportFragmentManager().getFragments())
			if (f instanceof StatistikFragment)
				return (StatistikFragment) f;
		throw new AssertionError("no statistics fragment");
	}

	/** The shown HTML as text: cells end with "|", rows with a new line. */
	static String tabelle(Activity host) {
		WebView wv = fragment(host).getView().findViewById(R.id.statistikWv);
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		return html.replace("<br/>", " ").replace("</td>", "|").replace("</th>", "|").replace("</tr>", "\n").replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ");
	}
}
