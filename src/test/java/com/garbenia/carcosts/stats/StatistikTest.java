package com.garbenia.carcosts.stats;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.ZeitraumDefault;
import com.garbenia.carcosts.core.AppStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two cars' entries; the stored period is January to June 2025. */
@RunWith(RobolectricTestRunner.class)
public class StatistikTest extends AppStart {

	private ActivityController<? extends Activity> ctrl;
	private Activity host;

	@Before
	public void eintraege() {
		auto("Alpha", 0, 10000, 50);
		auto("Beta", 2, 5000, 40);
		einfuegen("tankstellen", "name", "Cheap Oil");
		einfuegen("tankstellen", "name", "Dear Gas");
		einfuegen("posten", "name", "Insurance", "master_kat", 1, "wh", "yearly", "wh_aktiv", 1);
		einfuegen("posten", "name", "Service", "master_kat", 2);
		// diesel: full, full, partial, full; then petrol and LPG
		tanken(1, 0, 1, 10500, 30, 45, 500, 500, 30, 1);
		tanken(1, 0, 3, 11100, 36, 54, 600, 600, 36, 2);
		tanken(1, 0, 5, 11500, 20, 32, 400, 0, 0, 1);
		tanken(1, 0, 6, 12000, 34, 51, 500, 900, 54, 2);
		tanken(2, 1, 2, 5400, 40, 68, 400, 400, 40, 1);
		tanken(2, 2, 4, 5900, 45, 36, 500, 500, 45, 2);
		zahlung(1, 1, 2025, 1, 600);
		zahlung(1, 2, 2025, 4, 240);
		zahlung(2, 2, 2025, 6, 120);
		zahlung(1, 2, 2024, 11, 300);
		zahlung(2, 2, 2025, 7, 90);
		einfuegen("zeitraumDefault", "category", "statistic", "position", 1, "ms_from", ms(2025, 1, 1), "ms_to", ms(2025, 7, 1) - 1);
	}

	static void auto(String name, int antrieb, double tachoAnfang, double tank) {
		einfuegen("cars", "carname", name, "sprit", antrieb, "tacho_anfang", tachoAnfang, "vollgetankt", 1, "tankinhalt", tank);
	}

	/** A refuel on the 10th of a month of 2025; entf and vol 0: a partial one. */
	static void tanken(int car, int sprit, int monat, double tacho, double vol0, double kosten, double entf0, double entf, double vol, int station) {
		einfuegen("verlauf", "car", car, "sprit", sprit, "tsm", ms(2025, monat, 10), "tacho", tacho, "vol0", vol0, "kosten", kosten,
				"entfernung0", entf0, "entfernung", entf, "vol", vol, "teilbetankung", entf == 0 ? 1 : 0, "tankstelle", station);
	}

	static void zahlung(int car, int posten, int jahr, int monat, double kosten) {
		einfuegen("verlauf", "car", car, "kat", posten, "master_kat", posten, "tsm", ms(jahr, monat, 20), "kosten", kosten);
	}

	/** Starts the app on the statistics tab's summary. */
	void statistik() {
		ctrl = starten();
		host = ctrl.get();
		tab(host, 1);
		menue(R.id.menu_statistik_summary);
	}

	void menue(int id) {
		shadowOf(host).clickMenuItem(id);
		idle();
	}

	/** The shown table (cells end with "|", rows with a new line) holds these texts in this order. */
	void zeigt(String... texte) {
		String t = shadowOf((WebView) host.findViewById(R.id.statistikWv)).getLastLoadDataWithBaseURL().data.replace("<br/>", " ")
				.replace("</td>", "|").replace("</th>", "|").replace("</tr>", "\n").replaceAll("<[^>]*>", "");
		int pos = 0;
		for (String text : texte) {
			pos = t.indexOf(text, pos);
			assertTrue(text + " in " + t, pos >= 0);
		}
	}

	@Test
	public void zusammenfassungJahresModusUndTankstellen() {
		statistik();
		// diesel 120 l over 2000 km, petrol 40 l over 400 km; fuel 286 over 2900 km and 6 months;
		// insurance 600 yearly: 50 a month; 34 % of 2900 km on freeways
		zeigt("Diesel [l/100km]|6.00|", "Petrol [l/100km]|10.00|", "Fuel|0.099|47.67|286.00|", "Fixed costs|0.207|50.00|600.00|",
				"Running costs|0.430|157.67|1246.00|", "Freeway (34%)|164|1972|986|");
		assertEquals(View.GONE, host.findViewById(R.id.statErrorMsgBtn).getVisibility());

		menue(R.id.menu_statistik_kosten);
		((Switch) host.findViewById(R.id.kostenZeitraumToggle)).setChecked(true);
		idle();
		// per year twice the totals, but insurance stays 600
		zeigt("Running costs|0.430|1892.00|1246.00|");

		menue(R.id.menu_statistik_tanken);
		// diesel: range 50 l at 6 l/100km; at Dear Gas 105 / 70 l, at Cheap Oil 77 / 50 l
		zeigt("Range [km]|833|833|833|", "Costs per refuel [EUR]|32.00|54.00|45.50|", "Filling stations", "Diesel",
				"Dear Gas|2|1.500|", "Cheap Oil|2|1.540|", "Petrol");
	}

	@Test
	public void autoUndJahrAuswaehlenUndDrucken() {
		statistik();
		host.findViewById(R.id.statSelectBtn).performClick();
		Intent anfrage = shadowOf(host).getNextStartedActivity();
		Activity da = starten(anfrage);
		waehlen(da.findViewById(R.id.daCarSp), "Alpha");
		waehlen(da.findViewById(R.id.daZrSp), "2025");
		da.findViewById(R.id.daOkBtn).performClick();
		assertEquals("y2025", new ZeitraumDefault().load(1, "statistic", "-").period);
		shadowOf(host).receiveResult(anfrage, Activity.RESULT_OK, shadowOf(da).getResultIntent());
		ctrl.pause().resume();
		idle();
		// Alpha over 12 months: diesel 182 for 2000 km; service 240, not 300 of 2024
		zeigt("Fuel|0.091|15.17|182.00|", "Repairs and service|0.120|20.00|240.00|");

		menue(R.id.menu_statistik_print);
		WebView wv = starten(shadowOf(host).getNextStartedActivity()).findViewById(R.id.printWv);
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("Alpha / 2025</h3>") && html.contains("182.00"));
		shadowOf(wv).getWebViewClient().onPageFinished(wv, null);
	}

	@Test
	public void hinweisKnopfOhneVollbetankungen() {
		auto("Gamma", 1, 0, 40);
		tanken(3, 1, 2, 1000, 20, 30, 300, 0, 0, 1);
		MyApp.getPrefs().edit().putString("stdCar", "3").commit();
		statistik();
		assertEquals(View.VISIBLE, host.findViewById(R.id.statErrorMsgBtn).getVisibility());
		host.findViewById(R.id.statErrorMsgBtn).performClick();
		WebView wv = starten(shadowOf(host).getNextStartedActivity()).findViewById(R.id.helpWv);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains(host.getString(R.string.stat_msg_verbrauch)));
	}

	@Test
	public void einmalzahlungUndTachostaende() {
		// a one-off payment of a yearly item is not spread over 12 months
		assertEquals(100d, StatCalc.kostenSubKat(ms(2025, 1, 1), ms(2025, 7, 1) - 1, 1, 1, "yearly", 1, 6).monthly, 1e-9);
		// car 1: 10000 when bought, 10500 on 10 Jan, 11100 on 10 Mar
		assertEquals(2, Datum.testTachostand(0, ms(2025, 2, 1), 1, 11200, 0).error);
		assertEquals(1, Datum.testTachostand(0, ms(2025, 1, 1), 1, 9900, 0).error);
		// an edited refuel is not compared with its own old value
		assertEquals(0, Datum.testTachostand(1, ms(2025, 1, 10), 1, 10600, 0).error);
	}
}
