package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. The internal date string (column "ts" of verlauf, "kaufdatum" of cars) is
 * "yyyy-MM-dd"; shown dates follow the user's date and time format from the settings.
 */
public class Datum {

	public static final String INT_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Result of testTachostand. error 0: the odometer value fits; 1: it is not above the
	 * previous refuel's value (or the car's start value); 2: it is not below the next refuel's
	 * value. tachoVorher and tachoNachher hold the neighbouring values (0 when there is none).
	 */
	public static class TachoTest {
		public int error = 0;
		public double tachoVorher = 0d;
		public double tachoNachher = 0d;
	}

	public static String getDatestamp(Date date) {
		return new SimpleDateFormat(Helper.getPrefDateFormat()).format(date);
	}

	public static String getDatestampFromMs(long ms) {
		return getDatestamp(new Date(ms));
	}

	public static String getTimestampFromMs(long ms) {
		return new SimpleDateFormat(Helper.getPrefDateFormat() + " " + Helper.getPrefTimeFormat()).format(new Date(ms));
	}

	/** The internal date string "yyyy-MM-dd" of a time in ms. */
	public static String getIntTimestampFromMs(long ms) {
		return new SimpleDateFormat(INT_DATE_FORMAT).format(new Date(ms));
	}

	/**
	 * Number of calendar months from the month of von to the month of bis, both counted:
	 * "2024-01-15" to "2024-03-02" gives 3, the same month gives 1. Empty strings give 1.
	 */
	public static int monatDiff(String von, String bis) {
		if (von == null || von.length() < 7 || bis == null || bis.length() < 7)
			return 1;
		int jahr = Integer.valueOf(von.substring(0, 4));
		int monat = Integer.valueOf(von.substring(5, 7));
		return monatDiff(jahr, monat, bis) + 1;
	}

	/**
	 * Month index of datum ("yyyy-MM-dd...") counted from jahr/monat (monat 1-12): the same month
	 * gives 0, the next month 1.
	 */
	public static int monatDiff(int jahr, int monat, String datum) {
		if (datum == null || datum.length() < 7)
			return 0;
		int j = Integer.valueOf(datum.substring(0, 4));
		int m = Integer.valueOf(datum.substring(5, 7));
		return (j - jahr) * 12 + (m - monat);
	}

	/**
	 * Checks an odometer value of refuel tankid (time tsm, car autoid) against the refuels of the
	 * same car before and after it: it must be higher than the one before (and than the car's
	 * start value) and lower than the one after. Entries without an odometer value (0) are
	 * skipped, as is a value of 0 itself.
	 */
	public static TachoTest testTachostand(long tankid, long tsm, int autoid, double tacho, int sprit) {
		TachoTest t = new TachoTest();
		if (tacho <= 0)
			return t;
		String where = "select tacho from verlauf where kat=0 AND car=? AND tacho>0 AND _id<>? AND tsm";
		String[] args = new String[] {"" + autoid, "" + tankid, "" + tsm};
		Cursor c = DBZugriff.getCursorRaw(where + "<? order by tsm desc limit 1", args);
		if (c.moveToFirst())
			t.tachoVorher = c.getDouble(0);
		c.close();
		if (t.tachoVorher == 0) {
			c = DBZugriff.getCursorRaw("select tacho_anfang from cars where _id=?", new String[] {"" + autoid});
			if (c.moveToFirst())
				t.tachoVorher = c.getDouble(0);
			c.close();
		}
		c = DBZugriff.getCursorRaw(where + ">? order by tsm limit 1", args);
		if (c.moveToFirst())
			t.tachoNachher = c.getDouble(0);
		c.close();
		if (tacho <= t.tachoVorher)
			t.error = 1;
		else if (t.tachoNachher > 0 && tacho >= t.tachoNachher)
			t.error = 2;
		return t;
	}

	/** Start of the day (00:00:00.000) of a time in ms. */
	static long tagesAnfang(long ms) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
