package com.garbenia.carcosts.charts;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.MyDecimalFormat;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.gui.charts.ChartView;
import com.garbenia.carcosts.gui.common.DatenAuswahl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garbenia.carcosts.core.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {
	private Activity host;

	/** MyApp's selection is static and outlives a test. */
	@After
	public void zuruecksetzen() {
		MyApp.chartDisplayFrag = false;
		MyApp.chartSelectedItemPos = -1;
		MyApp.zeitraumParamStatistik = new ZeitraumParam();
		MyApp.statistikZeitraumLoaded = false;
	}

	@Before
	public void starten() throws Exception {
		zuruecksetzen();
		AppStart.standInsEinrichten();
		host = AppStart.starten().get();
		// metric units, whatever the first start chose for the machine's locale
		Einstellungen.getPreferences(host).edit().putString("vol", "l").putString("verbrauch", "l/100km")
				.putString("entfernung", "km").commit();
		SQLiteDatabase db = new Datenbank(host).getWritableDatabase();
		db.execSQL("delete from cars");
		db.execSQL("delete from verlauf");
		db.execSQL("delete from posten");
		db.execSQL("insert into cars (_id,carname,sprit,tacho_anfang,vollgetankt,tankinhalt) values (?,?,?,?,?,?)",
				new Object[]{1, "Golf", 0, 10000, 1, 50});
		db.execSQL("insert into posten (_id,name,master_kat) values (?,?,?)", new Object[]{1, "Insurance", 1});
		db.close();
		// the CHARTS tab; the pager scrolls there
		host.getActionBar().setSelectedNavigationItem(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, ((ViewPager)host.findViewById(R.id.pager)).getCurrentItem());
	}

	/** A refuel (kat 0) or, with kat > 0, a payment on day d of month m 2026. */
	private void buchung(int kat, int m, int d, double tacho, double entf, double vol, double kosten, int teil) {
		Calendar c = Calendar.getInstance();
		c.set(2026, m - 1, d, 12, 0, 0);
		SQLiteDatabase db = new Datenbank(host).getWritableDatabase();
		db.execSQL("insert into verlauf (car,kat,master_kat,sprit,ts,tsm,tacho,entfernung,entfernung0,vol,vol0,kosten,teilbetankung)"
				+ " values (1,?,?,0,?,?,?,?,?,?,?,?,?)", new Object[]{kat, kat, String.format("2026-%02d-%02d", m, d),
				c.getTimeInMillis(), tacho, teil == 0 ? entf : 0, entf, teil == 0 ? vol : 0, vol, kosten, teil});
		db.close();
	}

	private ChartView oeffnen(int pos) {
		ListView list = host.findViewById(R.id.chartList);
		list.performItemClick(null, pos, pos);
		idle();
		return host.findViewById(R.id.chartView);
	}

	private static Canvas zeichnen(ChartView cv) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(cv.getWidth(), cv.getHeight(), Bitmap.Config.ARGB_8888));
		cv.draw(canvas);
		return canvas;
	}

	private String footer() {
		return ((TextView)host.findViewById(R.id.chartFooterTv)).getText().toString();
	}

	/** Selects the first point of the first series, then steps with the next button to the end. */
	private List<String> punkte(ChartView cv) {
		List<String> out = new ArrayList<>();
		cv.setSelectedX(0);
		cv.setSelectedY(0);
		View next = host.findViewById(R.id.chartNextBtn);
		assertEquals(View.INVISIBLE, host.findViewById(R.id.chartPrevBtn).getVisibility());
		out.add(footer());
		while (next.getVisibility() == View.VISIBLE) {
			next.performClick();
			idle();
			out.add(footer());
		}
		assertEquals(View.VISIBLE, host.findViewById(R.id.chartPrevBtn).getVisibility());
		return out;
	}

	private static void passt(List<String> footer, DecimalFormat df, double... werte) {
		assertEquals(footer.toString(), werte.length, footer.size());
		for (int i = 0; i < werte.length; i++) {
			assertTrue(footer.get(i), footer.get(i).startsWith("Golf"));
			assertTrue(footer.get(i) + " / " + df.format(werte[i]), footer.get(i).contains(": " + df.format(werte[i])));
		}
	}

	@Test
	public void jedesDiagrammZeigtDieBuchungenUndBackFuehrtZurListe() {
		// full refuels in Jan, Feb, Mar and May, a payment of 300 in March
		buchung(0, 1, 10, 10500, 500, 40, 60, 0);
		buchung(0, 2, 10, 11100, 600, 42, 63, 0);
		buchung(0, 3, 10, 11600, 500, 35, 56, 0);
		buchung(1, 3, 20, 0, 0, 0, 300, 0);
		buchung(0, 5, 10, 12400, 800, 56, 84, 0);
		MyDecimalFormat mf = new MyDecimalFormat();
		mf.getPrefFormats();

		ListView list = host.findViewById(R.id.chartList);
		assertEquals(MyApp.charts.length, list.getAdapter().getCount());
		List<List<String>> alle = new ArrayList<>();
		for (int pos = 0; pos < MyApp.charts.length; pos++) {
			ChartView cv = oeffnen(pos);
			assertTrue(MyApp.chartDisplayFrag);
			assertEquals(pos, MyApp.chartSelectedItemPos);
			assertEquals(View.GONE, host.findViewById(R.id.chartListLayout).getVisibility());
			assertTrue(cv.getWidth() > 0 && cv.getHeight() > 0);
			// before a point is chosen the footer asks for a tap
			assertEquals(host.getString(R.string.chart_tap_html), footer());
			List<String> textHistory = texte(zeichnen(cv));
			assertFalse(MyApp.charts[pos] + " " + textHistory, textHistory.contains(host.getString(R.string.chart_msg_nodata)));
			alle.add(MyApp.charts[pos].equals("kostenKuchen") ? null : punkte(cv));

			host.onBackPressed();
			idle();
			assertFalse(MyApp.chartDisplayFrag);
			assertEquals(-1, MyApp.chartSelectedItemPos);
			assertEquals(View.VISIBLE, host.findViewById(R.id.chartListLayout).getVisibility());
			assertNull(host.findViewById(R.id.chartView));
			assertFalse(host.isFinishing());
		}
		// "verbrauch", "reichweite", "kostenMonatlichLinien", "kostenLinien", "spritkostenMonatlich",
		// "kostenKuchen", "tachoLinien", "spritpreisLinien", "kmSpritKosten", "kmKosten", "monthlyDistanceLine"
		passt(alle.get(0), mf.statDfVerbr, 8, 7, 7, 7);
		passt(alle.get(1), mf.statDfStrecke, 625, 714.29, 714.29, 714.29);
		passt(alle.get(2), mf.statDfKostenMonatlich, 60, 63, 356, 0, 84);
		passt(alle.get(3), mf.statDfKosten, 60, 61.5, 479 / 3.0, 479 / 4.0, 563 / 5.0);
		passt(alle.get(4), mf.statDfKostenMonatlich, 60, 63, 56, 0, 84);
		passt(alle.get(6), mf.statDfStrecke, 10500, 11100, 11600, 12400);
		passt(alle.get(8), mf.statDfKostenStrecke, 0.12, 0.105, 0.112, 0.105);
		// only refuels more than 1000 above the lowest odometer: all costs so far per distance
		passt(alle.get(9), mf.statDfKostenStrecke, 179 / 1100.0, 563 / 1900.0);
		passt(alle.get(10), mf.statDfStrecke, 500, 600, 500, 0, 800);
		// the fuel price series is named after the fuel
		assertEquals(4, alle.get(7).size());
		assertTrue(alle.get(7).get(2), alle.get(7).get(2).contains(": " + mf.statDfSpritpreis.format(1.6)));
		// the monthly charts show the month without the day
		assertTrue(alle.get(2).get(2), alle.get(2).get(2).matches("(?s).*\\b(2026-03|03\\.2026): .*"));
	}

	@Test
	public void ohneVollbetankungSagtDerVerbrauchDas() {
		buchung(0, 1, 10, 10500, 500, 40, 60, 1);
		buchung(0, 2, 10, 11100, 600, 42, 63, 1);
		ChartView cv = oeffnen(Arrays.asList(MyApp.charts).indexOf("verbrauch"));
		assertEquals(Arrays.asList(host.getString(R.string.chart_msg_vollbetankungen)), texte(zeichnen(cv)));
	}

	@Test
	public void derGewaehlteZeitraumBegrenztDasDiagramm() {
		buchung(0, 1, 10, 10500, 500, 40, 60, 0);
		buchung(0, 2, 10, 11100, 600, 42, 63, 0);
		buchung(0, 3, 10, 11600, 500, 35, 56, 0);
		host.findViewById(R.id.chartAuswahlTv).performClick();
		Intent auswahl = shadowOf(host).getNextStartedActivity();
		assertEquals(DatenAuswahl.class.getName(), auswahl.getComponent().getClassName());
		assertEquals("statistic", auswahl.getStringExtra("category"));
		// the picker answers a custom period February to March
		Calendar c = Calendar.getInstance();
		c.set(2026, 1, 1, 0, 0, 0);
		Intent data = new Intent().putExtra("period", "custom").putExtra("periodPos", auswahl.getIntExtra("periodPos", 0))
				.putExtra("fromMs", c.getTimeInMillis()).putExtra("toMs", c.getTimeInMillis() + 55L * 86400000L);
		shadowOf(host).receiveResult(auswahl, Activity.RESULT_OK, data);
		idle();
		assertEquals("custom", MyApp.zeitraumParamStatistik.period);
		ChartView cv = oeffnen(Arrays.asList(MyApp.charts).indexOf("tachoLinien"));
		zeichnen(cv);
		passt(punkte(cv), new MyDecimalFormat().statDfStrecke, 11100, 11600);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void screenshotEinesDiagramms() throws Exception {
		buchung(0, 1, 10, 10500, 500, 40, 60, 0);
		buchung(0, 2, 10, 11100, 600, 42, 63, 0);
		buchung(0, 3, 10, 11600, 500, 35, 56, 0);
		buchung(0, 5, 10, 12400, 800, 56, 84, 0);
		ChartView cv = oeffnen(Arrays.asList(MyApp.charts).indexOf("verbrauch"));
		zeichnen(cv);
		cv.setSelectedX(0);
		cv.setSelectedY(1);
		cv.invalidate();
		idle();
		// into the build dir of this run (parent of test-classes)
		File png = new File(new File(ChartsTest.class.getResource("ChartsTest.class").toURI())
				.getParentFile().getParentFile().getParentFile().getParentFile().getParentFile().getParentFile(),
				"chart-verbrauch.png");
		AppStart.screenshot(host, png);
		assertTrue(png.length() > 0);
	}

	/** The texts drawn on a canvas (Robolectric's legacy canvas records them). */
	private static List<String> texte(Canvas canvas) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
			out.add(shadowOf(canvas).getDrawnTextEvent(i).text);
		}
		return out;
	}
}
