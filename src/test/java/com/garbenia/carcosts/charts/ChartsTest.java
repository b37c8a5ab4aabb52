/*
 * Fills one car with four full refuels and one payment in 2026, then opens each chart of
 * `MyApp.charts` from the charts tab. For each chart it draws onto a bitmap canvas to read the
 * texts drawn, and steps through the points to read the value shown in the footer. The back button
 * must return to the list without closing the activity. Further checks narrow the period through
 * the selection screen, turn every refuel into a partial one, and save one chart as a PNG.
 */
package com.garbenia.carcosts.charts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.charts.ChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest extends AppStart {

	private Activity host;

	/** Full refuels in January, February, March and May 2026, a payment in March; the charts tab. */
	private void chartsTab() {
		// A starting odometer of 10000 and a 50-litre tank: the first refuel at 10500 covers 500
		// km.
		einfuegen("cars", "carname", "Golf", "tacho_anfang", 10000, "vollgetankt", 1, "tankinhalt", 50);
		buchung(0, 1, 10500, 500, 40, 60);
		buchung(0, 2, 11100, 600, 42, 63);
		buchung(0, 3, 11600, 500, 35, 56);
		buchung(1, 3, 0, 0, 0, 300);
		buchung(0, 5, 12400, 800, 56, 84);
		host = starten().get();
		tab(host, 2);
	}

	private static void buchung(int kat, int monat, double tacho, double entf, double vol, double kosten) {
		// Each entry books the distance and volume into both `entfernung`/`entfernung0` and
		// `vol`/`vol0`, so charts reading either column get values.
		einfuegen("verlauf", "car", 1, "kat", kat, "master_kat", kat, "ts", String.format("2026-%02d-10", monat), "tsm", ms(2026, monat, 10),
				"tacho", tacho, "entfernung", entf, "entfernung0", entf, "vol", vol, "vol0", vol, "kosten", kosten);
	}

	private ChartView oeffnen(int pos) {
		((ListView) host.findViewById(R.id.chartList)).performItemClick(null, pos, pos);
		idle();
		return host.findViewById(R.id.chartView);
	}

	/** Draws the chart and returns the texts drawn. */
	private static List<String> zeichnen(ChartView cv) {
		// A canvas the size of the view; its shadow records each text drawn on it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888));
		cv.draw(canvas);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			out.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		return out;
	}

	/** The value the footer shows at the first point and at each the next button steps to. */
	private List<String> punkte(ChartView cv) {
		cv.setSelectedX(0);
		cv.setSelectedY(0);
		List<String> out = new ArrayList<>();
		View next = host.findViewById(R.id.chartNextBtn);
		while (true) {
			// Keeps the first token after ": " in the footer; for example "x: 7.00 l" gives
			// "7.00".
			out.add(text(host, R.id.chartFooterTv).replaceAll("(?s).*?: (\\S+).*", "$1"));
			// The next button is hidden at the last point, which ends the walk.
			if (next.getVisibility() != View.VISIBLE)
				return out;
			next.performClick();
			idle();
		}
	}

	@Test
	public void jedesDiagrammZeigtDieBuchungenUndBackFuehrtZurListe() throws Exception {
		chartsTab();
		// per chart of MyApp.charts; costs: average of all so far; km costs from 1000 km on: 479 / 1100, 563 / 1900
		String[][] erwartet = {{"8.00", "7.00", "7.00", "7.00"}, {"625", "714", "714", "714"},
				{"60.00", "63.00", "356.00", "0.00", "84.00"}, {"60.00", "61.50", "159.67", "119.75", "112.60"},
				{"60.00", "63.00", "56.00", "0.00", "84.00"}, null, {"10500", "11100", "11600", "12400"},
				{"1.500", "1.500", "1.600", "1.500"}, {"0.120", "0.105", "0.112", "0.105"}, {"0.435", "0.296"},
				{"500", "600", "500", "0", "800"}};
		for (int i = 0; i < MyApp.charts.length; i++) {
			ChartView cv = oeffnen(i);
			assertFalse(MyApp.charts[i], zeichnen(cv).contains(host.getString(R.string.chart_msg_nodata)));
			// A null entry checks only that the chart has data.
			if (erwartet[i] != null)
				assertEquals(MyApp.charts[i], Arrays.asList(erwartet[i]), punkte(cv));
			host.onBackPressed();
			idle();
			assertEquals(View.VISIBLE, host.findViewById(R.id.chartListLayout).getVisibility());
			assertFalse(host.isFinishing());
		}

		// the period chosen in DatenAuswahl, February and March, limits the odometer chart
		host.findViewById(R.id.chartAuswahlTv).performClick();
		// The selection screen's answer for a custom period from 1 February to 31 March.
		antworten(host, new Intent().putExtra("period", "custom").putExtra("fromMs", ms(2026, 2, 1)).putExtra("toMs", ms(2026, 3, 31)));
		ChartView cv = oeffnen(6);
		zeichnen(cv);
		// Only the February and March refuels fall inside the period.
		assertEquals(List.of("11100", "11600"), punkte(cv));
		host.onBackPressed();

		// without full refuels the consumption chart says so
		DBZugriff.getDb().execSQL("update verlauf set teilbetankung=1, entfernung=0, vol=0");
		assertEquals(Arrays.asList(host.getString(R.string.chart_msg_vollbetankungen)), zeichnen(oeffnen(0)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotEinesDiagramms() throws Exception {
		chartsTab();
		oeffnen(0);
		// The PNG goes into the folder above the test classes' root.
		File png = new File(new File(getClass().getResource("/").toURI()).getParentFile(), "chart-verbrauch.png");
		screenshot(host, png);
		assertTrue(png.length() > 0);
	}
}
