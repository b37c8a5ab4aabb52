package com.garbenia.carcosts.charts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.charts.ChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.garbenia.carcosts.core.AppStart.einfuegen;
import static com.garbenia.carcosts.core.AppStart.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

	private Activity host;

	@Before
	@After
	public void zuruecksetzen() {
		MyApp.chartDisplayFrag = false;
		MyApp.chartSelectedItemPos = -1;
		MyApp.zeitraumParamStatistik = new ZeitraumParam();
		MyApp.statistikZeitraumLoaded = false;
	}

	/** Full refuels in January, February, March and May 2026, a payment in March; the charts tab. */
	private void starten() throws Exception {
		MyApp.appVersion = 1;
		einfuegen("cars", "carname", "Golf", "tacho_anfang", 10000, "vollgetankt", 1, "tankinhalt", 50);
		buchung(0, 1, 10500, 500, 40, 60);
		buchung(0, 2, 11100, 600, 42, 63);
		buchung(0, 3, 11600, 500, 35, 56);
		buchung(1, 3, 0, 0, 0, 300);
		buchung(0, 5, 12400, 800, 56, 84);
		host = AppStart.starten().get();
		host.getActionBar().setSelectedNavigationItem(2);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static void buchung(int kat, int monat, double tacho, double entf, double vol, double kosten) {
		einfuegen("verlauf", "car", 1, "kat", kat, "master_kat", kat, "ts", String.format("2026-%02d-10", monat), "tsm", ms(monat, 10),
				"tacho", tacho, "entfernung", entf, "entfernung0", entf, "vol", vol, "vol0", vol, "kosten", kosten);
	}

	private static long ms(int monat, int tag) {
		Calendar c = Calendar.getInstance();
		c.set(2026, monat - 1, tag, 12, 0, 0);
		return c.getTimeInMillis();
	}

	private ChartView oeffnen(int pos) {
		((ListView) host.findViewById(R.id.chartList)).performItemClick(null, pos, pos);
		idle();
		return host.findViewById(R.id.chartView);
	}

	/** Draws the chart and returns the texts drawn. */
	private static List<String> zeichnen(ChartView cv) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888));
		cv.draw(canvas);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			out.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		return out;
	}

	/** The footer at the first point and at each the next button steps to. */
	private List<String> punkte(ChartView cv) {
		cv.setSelectedX(0);
		cv.setSelectedY(0);
		List<String> out = new ArrayList<>();
		View next = host.findViewById(R.id.chartNextBtn);
		TextView footer = host.findViewById(R.id.chartFooterTv);
		out.add(footer.getText().toString());
		while (next.getVisibility() == View.VISIBLE) {
			next.performClick();
			idle();
			out.add(footer.getText().toString());
		}
		return out;
	}

	private static void passt(List<String> footer, String... werte) {
		assertEquals(footer.toString(), werte.length, footer.size());
		for (int i = 0; i < werte.length; i++)
			assertTrue(footer.get(i) + " / " + werte[i], footer.get(i).contains(": " + werte[i]));
	}

	@Test
	public void jedesDiagrammZeigtDieBuchungenUndBackFuehrtZurListe() throws Exception {
		starten();
		// per chart of MyApp.charts; costs: average of all so far; km costs from 1000 km on: 179 / 1100, 563 / 1900
		String[][] erwartet = {{"8.00", "7.00", "7.00", "7.00"}, {"625", "714", "714", "714"},
				{"60.00", "63.00", "356.00", "0.00", "84.00"}, {"60.00", "61.50", "159.67", "119.75", "112.60"},
				{"60.00", "63.00", "56.00", "0.00", "84.00"}, null, {"10500", "11100", "11600", "12400"},
				{"1.500", "1.500", "1.600", "1.500"}, {"0.120", "0.105", "0.112", "0.105"}, {"0.163", "0.296"},
				{"500", "600", "500", "0", "800"}};
		for (int i = 0; i < MyApp.charts.length; i++) {
			ChartView cv = oeffnen(i);
			assertFalse(MyApp.charts[i], zeichnen(cv).contains(host.getString(R.string.chart_msg_nodata)));
			if (erwartet[i] != null)
				passt(punkte(cv), erwartet[i]);
			host.onBackPressed();
			idle();
			assertEquals(View.VISIBLE, host.findViewById(R.id.chartListLayout).getVisibility());
			assertFalse(host.isFinishing());
		}

		// the period chosen in DatenAuswahl, February and March, limits the odometer chart
		host.findViewById(R.id.chartAuswahlTv).performClick();
		shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("period", "custom").putExtra("fromMs", ms(2, 1)).putExtra("toMs", ms(3, 31)));
		idle();
		ChartView cv = oeffnen(6);
		zeichnen(cv);
		passt(punkte(cv), "11100", "11600");
		host.onBackPressed();

		// without full refuels the consumption chart says so
		DBZugriff.getDb().execSQL("update verlauf set teilbetankung=1, entfernung=0, vol=0");
		assertEquals(Arrays.asList(host.getString(R.string.chart_msg_vollbetankungen)), zeichnen(oeffnen(0)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotEinesDiagramms() throws Exception {
		starten();
		oeffnen(0);
		File png = new File(new File(getClass().getResource("/").toURI()).getParentFile(), "chart-verbrauch.png");
		AppStart.screenshot(host, png);
		assertTrue(png.length() > 0);
	}
}
