package com.garbenia.carcosts.stats;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The figures of the statistics tab for the entries of StatsTestBasis, worked out by hand. */
@RunWith(RobolectricTestRunner.class)
public class StatistikTest extends StatsTestBasis {

	@Test
	public void zusammenfassungZeigtVerbrauchUndKostenDerEintraege() throws Exception {
		Activity host = starten().get();
		String t = tabelle(host);
		// consumption: diesel 120 l over 2000 km, petrol 40/400, LPG 45/500
		assertTrue(t, t.contains("Diesel [l/100km]|6.00|"));
		assertTrue(t, t.contains("Petrol [l/100km]|10.00|"));
		assertTrue(t, t.contains("LPG [l/100km]|9.00|"));
		// fuel 45+54+32+51+68+36 = 286 over 2900 km and 6 months
		assertTrue(t, t.contains("Fuel|0.099|47.67|286.00|"));
		// insurance 600 repeating yearly: 50 a month; service 240+120 over 6 months: 60
		assertTrue(t, t.contains("Fixed costs|0.207|50.00|600.00|"));
		assertTrue(t, t.contains("Repairs and service|0.124|60.00|360.00|"));
		assertTrue(t, t.contains("Running costs|0.430|157.67|1246.00|"));
		// road types 50/30/20 % of 2900 km
		assertTrue(t, t.contains("Freeway (50%)|242|2900|1450|"));
		assertTrue(t, t.contains("Total|483|5800|2900|"));
		assertEquals(View.GONE, fragment(host).getView().findViewById(R.id.statErrorMsgBtn).getVisibility());
	}

	@Test
	public void jahresModusTeiltDurchJahre() throws Exception {
		Activity host = starten().get();
		shadowOf(host).clickMenuItem(R.id.menu_statistik_kosten);
		idle();
		assertTrue(tabelle(host), tabelle(host).contains("Diesel|0.063|30.33|182.00|"));
		((Switch) fragment(host).getView().findViewById(R.id.kostenZeitraumToggle)).setChecked(true);
		idle();
		String t = tabelle(host);
		// half a year: per year twice the totals; insurance stays 600 a year
		assertTrue(t, t.contains("Diesel|0.063|364.00|182.00|"));
		assertTrue(t, t.contains("Fuel|0.099|572.00|286.00|"));
		assertTrue(t, t.contains("Insurance|0.207|600.00|600.00|"));
		assertTrue(t, t.contains("Service|0.124|720.00|360.00|"));
		assertTrue(t, t.contains("Running costs|0.430|1892.00|1246.00|"));
	}

	@Test
	@Config(qualifiers = "large")
	public void grossesLayoutZeigtVerbrauchUndKostenNebeneinander() throws Exception {
		// an odometer reading beyond the refuels: the overall distance block appears
		db.execSQL("update verlauf set tacho=6400 where car=2 and kosten=120");
		Activity host = starten().get();
		View v = fragment(host).getView();
		String verbrauch = shadowOf((WebView) v.findViewById(R.id.statistikVerbrauchWv)).getLastLoadDataWithBaseURL().data;
		String kosten = shadowOf((WebView) v.findViewById(R.id.statistikKostenWv)).getLastLoadDataWithBaseURL().data;
		assertTrue(verbrauch, verbrauch.contains("Dear Gas") && verbrauch.contains("6.00") && !verbrauch.contains("Insurance"));
		assertTrue(verbrauch, verbrauch.contains(">" + host.getString(R.string.stat_gesStrecke) + "</td>"));
		assertTrue(kosten, kosten.contains("Insurance") && kosten.contains("1246.00") && !kosten.contains("Dear Gas"));
	}

	@Test
	public void tankstellenNachDurchschnittspreis() throws Exception {
		Activity host = starten().get();
		shadowOf(host).clickMenuItem(R.id.menu_statistik_tanken);
		idle();
		String t = tabelle(host);
		// diesel: Dear Gas 105/70 = 1.500, Cheap Oil 77/50 = 1.540
		String diesel = t.substring(t.indexOf("Filling stations"));
		diesel = diesel.substring(diesel.indexOf("Diesel"), diesel.indexOf("Petrol"));
		assertTrue(diesel, diesel.indexOf("Dear Gas|2|1.500|") < diesel.indexOf("Cheap Oil|2|1.540|"));
		assertTrue(diesel, diesel.indexOf("Dear Gas") >= 0);
		// min/max/avg per refuel: diesel costs 32..54, average 45.50; days between refuels 31..59
		assertTrue(t, t.contains("Costs per refuel [EUR]|32.00|54.00|45.50|"));
		assertTrue(t, t.contains("Range [km]|833|833|833|"));
	}

	@Test
	public void hinweisKnopfOhneVollbetankungen() throws Exception {
		auto(3, "Gamma", 1, 0, 40, 0);
		tanken(3, BENZIN, ms(2025, 2, 1), 1000, 20, 30, 300, true, 1);
		MyApp.selectedCarId = 3;
		RuntimeEnvironment.getApplication().getSharedPreferences("com.garbenia.carcosts_preferences", 0).edit()
				.putString("stdCar", "3").commit();
		Activity host = starten().get();
		View knopf = fragment(host).getView().findViewById(R.id.statErrorMsgBtn);
		assertEquals(View.VISIBLE, knopf.getVisibility());
		knopf.performClick();
		Intent help = shadowOf(host).getNextStartedActivity();
		while (help != null && !help.getComponent().getClassName().equals(Help.class.getName()))
			help = shadowOf(host).getNextStartedActivity();
		assertTrue(help.getStringExtra("content").contains(host.getString(R.string.stat_msg_verbrauch)));
		Activity h = Robolectric.buildActivity(Help.class, help).setup().get();
		String html = shadowOf((WebView) h.findViewById(R.id.helpWv)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains(host.getString(R.string.stat_msg_verbrauch)));
	}
}
