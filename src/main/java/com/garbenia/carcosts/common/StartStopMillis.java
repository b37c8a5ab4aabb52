package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.util.Calendar;

/**
 * Start and stop (both inclusive, in ms) of a chosen period for a car (0 = all cars), with the
 * period length zr in months (the divisor for monthly figures, at least 1) and zrKauf, the months
 * from the car's purchase to the end of the period (the divisor for the purchase price).
 */
public class StartStopMillis {
	public long start = 0;
	public long stop = 0;
	public double zr = 1d;
	public double zrKauf = 1d;

	public void getStartStopMillis(ZeitraumParam zp, int car) {
		long jetzt = System.currentTimeMillis();
		long heuteEnde = Datum.tagesAnfang(jetzt) + 86400000L - 1;
		String period = (zp == null || zp.period == null) ? Zeitraum.P_ALL : zp.period;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(Datum.tagesAnfang(jetzt));
		stop = heuteEnde;
		if (period.equals(Zeitraum.P_12_MONTH) || period.equals(Zeitraum.P_6_MONTH) || period.equals(Zeitraum.P_3_MONTH)) {
			int monate = period.equals(Zeitraum.P_12_MONTH) ? 12 : (period.equals(Zeitraum.P_6_MONTH) ? 6 : 3);
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, -monate);
			start = c.getTimeInMillis();
		} else if (period.equals(Zeitraum.P_CURRENT_MONTH) || period.equals(Zeitraum.P_LAST_MONTH)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			if (period.equals(Zeitraum.P_LAST_MONTH))
				c.add(Calendar.MONTH, -1);
			start = c.getTimeInMillis();
			c.add(Calendar.MONTH, 1);
			stop = c.getTimeInMillis() - 1;
		} else if (period.startsWith("y") && period.length() > 1) {
			c.set(Integer.valueOf(period.substring(1)), Calendar.JANUARY, 1);
			start = c.getTimeInMillis();
			c.add(Calendar.YEAR, 1);
			stop = c.getTimeInMillis() - 1;
		} else if (period.equals(Zeitraum.P_CUSTOM) && zp.msFrom > 0) {
			start = zp.msFrom;
			if (zp.msTo > 0)
				stop = zp.msTo;
		} else {
			// gesamt, or custom from the start: from the car's first entry on
			start = ersterEintrag(car, heuteEnde);
			if (period.equals(Zeitraum.P_CUSTOM) && zp.msTo > 0)
				stop = zp.msTo;
		}
		// Months count up to today at the latest, so a running period is averaged over its
		// elapsed part.
		long ende = Math.min(stop, heuteEnde) + 1;
		zr = monate(start, ende);
		if (zr < 1d)
			zr = 1d;

		zrKauf = zr;
		Cursor cursor = DBZugriff.getCursorRaw("select min(kaufdatum_ms) from cars where kaufdatum_ms>0 AND "
				+ (car > 0 ? "_id=?" : "_id>?"), new String[] {"" + car});
		if (cursor.moveToFirst() && cursor.getLong(0) > 0 && cursor.getLong(0) < ende)
			zrKauf = monate(cursor.getLong(0), ende);
		cursor.close();
	}

	/** tsm of the first entry of the car(s), or the start of today without entries. */
	private static long ersterEintrag(int car, long heuteEnde) {
		long erster = Datum.tagesAnfang(heuteEnde);
		Cursor cursor = DBZugriff.getCursorRaw("select min(tsm) from verlauf where " + (car > 0 ? "car=?" : "car>?"),
				new String[] {"" + car});
		if (cursor.moveToFirst() && !cursor.isNull(0))
			erster = cursor.getLong(0);
		cursor.close();
		return erster;
	}

	/**
	 * Calendar months from von to bis (exclusive) with the rest as a fraction of the following
	 * month: 1 Jan to 1 Apr gives 3, 1 Jan to 16 Jan gives 15/31.
	 */
	static double monate(long von, long bis) {
		if (bis <= von)
			return 0d;
		int ganze = 0;
		long a = von;
		while (true) {
			Calendar n = Calendar.getInstance();
			n.setTimeInMillis(von);
			n.add(Calendar.MONTH, ganze + 1);
			if (n.getTimeInMillis() > bis)
				return ganze + (double) (bis - a) / (n.getTimeInMillis() - a);
			a = n.getTimeInMillis();
			ganze++;
		}
	}
}
