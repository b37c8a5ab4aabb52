package com.garbenia.carcosts.stats;

import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.StartStopMillis;
import com.garbenia.carcosts.common.StatCalc;
import com.garbenia.carcosts.common.Werte;
import com.garbenia.carcosts.common.ZeitraumParam;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Rules of the period bounds, month counts, cost spreading and the odometer check. */
@RunWith(RobolectricTestRunner.class)
public class RegelnTest extends StatsTestBasis {

	@Test
	public void jahrLaeuftVomErstenJanuarBisSilvesterUndKaufZaehltAbKaufmonat() {
		ContentValues v = new ContentValues();
		v.put("kaufdatum_ms", ms(2025, 4, 1));
		db.update("cars", v, "_id=1", null);
		ZeitraumParam zp = new ZeitraumParam();
		zp.period = "y2025";
		StartStopMillis ssm = new StartStopMillis();
		ssm.getStartStopMillis(zp, 1);
		assertEquals(ms(2025, 1, 1), ssm.start);
		assertEquals(ms(2026, 1, 1) - 1, ssm.stop);
		assertEquals(12d, ssm.zr, 1e-9);
		assertEquals(9d, ssm.zrKauf, 1e-9);

		assertEquals(4, Datum.monatDiff("2024-11-05", "2025-02-01"));
		assertEquals(3, Datum.monatDiff(2024, 11, "2025-02-01"));

		// a yearly item is spread over 12 months, but not when it is a one-off payment
		Werte w = StatCalc.kostenSubKat(ms(2025, 1, 1), ms(2025, 7, 1) - 1, 1, 1, "yearly", 0, 6);
		assertEquals(50d, w.monthly, 1e-9);
		w = StatCalc.kostenSubKat(ms(2025, 1, 1), ms(2025, 7, 1) - 1, 1, 1, "yearly", 1, 6);
		assertEquals(100d, w.monthly, 1e-9);
		assertEquals(1200d, w.yearly, 1e-9);

		// car 2 has no purchase date: its year list still reaches back to its first entry
		zahlung(2, 2, ms(2015, 3, 1), 50);
		zp.fill(2);
		assertTrue(zp.zeitraumWerte.contains("y2015"));
	}

	@Test
	public void tachostandMussZuDenNachbarnPassen() {
		// car 1: start 10000, refuels at 10500 (10 Jan) and 11100 (10 Mar)
		assertEquals(0, Datum.testTachostand(0, ms(2025, 2, 1), 1, 10800, 0).error);
		assertEquals(1, Datum.testTachostand(0, ms(2025, 2, 1), 1, 10400, 0).error);
		assertEquals(2, Datum.testTachostand(0, ms(2025, 2, 1), 1, 11200, 0).error);
		assertEquals(1, Datum.testTachostand(0, ms(2025, 1, 1), 1, 9900, 0).error);
		// an edited refuel is not compared with its own old value
		assertEquals(0, Datum.testTachostand(1, ms(2025, 1, 10), 1, 10600, 0).error);
	}
}
