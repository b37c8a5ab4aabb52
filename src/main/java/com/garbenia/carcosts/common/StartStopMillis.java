/*
 * Turns a chosen period into a start and stop time in milliseconds for one car, where 0 or below
 * means all cars. It also derives the period's length in months and the months since the earliest
 * purchase date, for monthly cost figures. Both month counts end at the end of today, even when
 * stop lies later.
 */
package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.util.Calendar;

/** zr: months of the period (at least 1), zrKauf: months since purchase. */
public class StartStopMillis {
	public long start;
	public long stop;
	public double zr = 1d;
	public double zrKauf = 1d;

	public void getStartStopMillis(ZeitraumParam zp, int car) {
		long heute = Datum.tagesAnfang(System.currentTimeMillis());
		// The last millisecond of today, since 86400000 ms is one day.
		long heuteEnde = heute + 86400000L - 1;
		String period = (zp == null || zp.period == null) ? Zeitraum.P_ALL : zp.period;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(heute);
		stop = heuteEnde;
		int monate = period.equals(Zeitraum.P_12_MONTH) ? 12 : period.equals(Zeitraum.P_6_MONTH) ? 6 : period.equals(Zeitraum.P_3_MONTH) ? 3 : 0;
		if (monate > 0) {
			// Moving forward one day before going back means a span started on the 15th begins on
			// the 16th some months earlier, so today is its last day.
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, -monate);
			start = c.getTimeInMillis();
		} else if (period.equals(Zeitraum.P_CURRENT_MONTH) || period.equals(Zeitraum.P_LAST_MONTH)) {
			c.set(Calendar.DAY_OF_MONTH, 1);
			if (period.equals(Zeitraum.P_LAST_MONTH))
				c.add(Calendar.MONTH, -1);
			start = c.getTimeInMillis();
			c.add(Calendar.MONTH, 1);
			// Stop is the last millisecond of the chosen month.
			stop = c.getTimeInMillis() - 1;
		} else if (period.startsWith("y") && period.length() > 1) {
			// A period of "y" followed by a year selects that calendar year. The time of day stays
			// at midnight, taken from heute.
			c.set(Integer.valueOf(period.substring(1)), Calendar.JANUARY, 1);
			start = c.getTimeInMillis();
			c.add(Calendar.YEAR, 1);
			stop = c.getTimeInMillis() - 1;
		} else if (period.equals(Zeitraum.P_CUSTOM) && zp.msFrom > 0) {
			start = zp.msFrom;
			if (zp.msTo > 0)
				stop = zp.msTo;
		} else {
			start = heute;
			// For the all-time case, start is the car's earliest entry, or today when there is
			// none.
			Cursor cursor = DBZugriff.getCursorRaw("select min(tsm) from verlauf where " + (car > 0 ? "car=?" : "car>?"),
					new String[] {"" + car});
			if (cursor.moveToFirst() && !cursor.isNull(0))
				start = cursor.getLong(0);
			cursor.close();
			if (period.equals(Zeitraum.P_CUSTOM) && zp.msTo > 0)
				stop = zp.msTo;
		}
		// An exclusive end for the month count, capped at the end of today.
		long ende = Math.min(stop, heuteEnde) + 1;
		// At least one month, so dividing costs by zr never divides by a value below 1.
		zr = Math.max(monate(start, ende), 1d);

		zrKauf = zr;
		Cursor cursor = DBZugriff.getCursorRaw("select min(kaufdatum_ms) from cars where kaufdatum_ms>0 AND "
				+ (car > 0 ? "_id=?" : "_id>?"), new String[] {"" + car});
		// Only a purchase date before the end counts; otherwise zrKauf equals zr. Unlike zr, it is
		// not raised to at least 1.
		if (cursor.moveToFirst() && cursor.getLong(0) > 0 && cursor.getLong(0) < ende)
			zrKauf = monate(cursor.getLong(0), ende);
		cursor.close();
	}

	/**
	 * Counts whole calendar months from von, then adds the fraction of the month that contains
	 * bis. For example, the 1st of January to the 16th of February gives 1 + 15/28 ≈ 1.54 in a
	 * non-leap year.
	 */
	static double monate(long von, long bis) {
		if (bis <= von)
			return 0d;
		int ganze = 0;
		long a = von;
		while (true) {
			Calendar n = Calendar.getInstance();
			n.setTimeInMillis(von);
			// Months are always added to the original start, so a start on the 31st does not drift
			// to the 28th after February.
			n.add(Calendar.MONTH, ganze + 1);
			if (n.getTimeInMillis() > bis)
				return ganze + (double) (bis - a) / (n.getTimeInMillis() - a);
			a = n.getTimeInMillis();
			ganze++;
		}
	}
}
