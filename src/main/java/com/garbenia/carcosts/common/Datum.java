/*
 * Date helpers. They format millisecond timestamps with the user's preferred date and time
 * patterns or with the fixed yyyy-MM-dd pattern, count calendar months between yyyy-MM date
 * strings, and cut a time back to local midnight. They also check an odometer reading against the
 * closest earlier and later readings of the same car's refuels and report which bound it breaks.
 */
package com.garbenia.carcosts.common;

import com.garbenia.carcosts.db.DBZugriff;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Datum {

	public static final String INT_DATE_FORMAT = "yyyy-MM-dd";

	/** error 1: not above the previous value (or start value); 2: not below the next. */
	public static class TachoTest {
		public int error;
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

	public static String getIntTimestampFromMs(long ms) {
		return new SimpleDateFormat(INT_DATE_FORMAT).format(new Date(ms));
	}

	public static int monatDiff(String von, String bis) {
		if (von == null || von.length() < 7 || bis == null || bis.length() < 7)
			return 1;
		// Both end months are counted, so 2023-01 to 2023-03 gives 2 + 1 = 3. Null or short input
		// gives 1.
		return monatDiff(Integer.valueOf(von.substring(0, 4)), Integer.valueOf(von.substring(5, 7)), bis) + 1;
	}

	public static int monatDiff(int jahr, int monat, String datum) {
		if (datum == null || datum.length() < 7)
			return 0;
		// Example: jahr 2022, monat 11 and datum "2023-02-05" give 1*12 + 2 - 11 = 3.
		return (Integer.valueOf(datum.substring(0, 4)) - jahr) * 12 + Integer.valueOf(datum.substring(5, 7)) - monat;
	}

	public static TachoTest testTachostand(long tankid, long tsm, int autoid, double tacho, int sprit) {
		TachoTest t = new TachoTest();
		// Zero or negative readings are not checked, so error stays 0.
		if (tacho <= 0)
			return t;
		// The query ends in "tsm" so that both lookups below can append "<?" or ">?". Both lookups
		// share the same args: car, the entry id to exclude, and the time.
		String where = "select tacho from verlauf where kat=0 AND car=? AND tacho>0 AND _id<>? AND tsm";
		String[] args = {"" + autoid, "" + tankid, "" + tsm};
		double vorher = DBZugriff.getWert(where + "<? order by tsm desc limit 1", args);
		// With no earlier reading, the car's starting odometer becomes the lower bound.
		if (vorher == 0)
			vorher = DBZugriff.getWert("select tacho_anfang from cars where _id=?", new String[] {"" + autoid});
		double nachher = DBZugriff.getWert(where + ">? order by tsm limit 1", args);
		// An equal reading also fails. A later bound of 0, meaning none was found, is ignored.
		if (tacho <= vorher)
			t.error = 1;
		else if (nachher > 0 && tacho >= nachher)
			t.error = 2;
		return t;
	}

	static long tagesAnfang(long ms) {
		// Uses the default time zone of the device.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ms);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
