/*
 * Computes refuel and cost statistics from the verlauf table. Most queries are built from two
 * parts: tankWhere yields the refuel condition with placeholders for car, optional fuel type and
 * time range, and argumente supplies the values in that same order. abfrage and einWert run such a
 * pair as a cursor or as a single value. Lists of per-entry values go through minMax, which
 * returns min, max, average and count in a Werte object.
 */
package com.garbenia.carcosts.common;

import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;

/** Refuels: kat=0; car 0: all cars, sprit -1: all fuel types. */
public class StatCalc {

	public static double entfernung(long start, long stop, int car) {
		// Sums entfernung0 over every fuel type for refuels in the range.
		return einWert("select sum(entfernung0) from verlauf where " + tankWhere(car, -1), car, -1, start, stop);
	}

	public static double streckeGesamt(int car, long start, long stop) {
		double summe = 0d;
		// Returns one row per car with its starting odometer and the lowest and highest reading of
		// any entry up to stop, of any category.
		Cursor c = DBZugriff.getCursorRaw("select cars.tacho_anfang, min(verlauf.tacho), max(verlauf.tacho) from cars, verlauf"
				+ " where verlauf.car=cars._id and verlauf.tacho>0 and verlauf.tsm<=? and " + (car > 0 ? "cars._id=?" : "cars._id>?")
				+ " group by cars._id", new String[] {"" + stop, "" + car});
		while (c.moveToNext()) {
			// The starting odometer counts only when it is set and below the lowest reading. For
			// example, start 1000 with readings 1200 to 5000 gives 4000, and start 0 gives 3800.
			double anfang = c.getDouble(0) > 0 && c.getDouble(0) < c.getDouble(1) ? c.getDouble(0) : c.getDouble(1);
			summe += c.getDouble(2) - anfang;
		}
		c.close();
		return summe;
	}

	public static Strecke streckeAnteile(long start, long stop, int car) {
		Strecke s = new Strecke();
		// Each entry's distance is split by its percentage columns; for example, 500 km with
		// autobahn 60 adds 300.
		Cursor c = abfrage("select sum(entfernung0*autobahn/100.0), sum(entfernung0*stadt/100.0), sum(entfernung0*landstrasse/100.0)"
				+ " from verlauf where " + tankWhere(car, -1), car, -1, start, stop);
		if (c.moveToFirst()) {
			s.autobahn = c.getDouble(0);
			s.stadt = c.getDouble(1);
			s.landstrasse = c.getDouble(2);
		}
		c.close();
		double summe = s.autobahn + s.stadt + s.landstrasse;
		// Each share is rounded on its own, so the three may not add up to exactly 100. With no
		// distance they stay 0.
		if (summe > 0) {
			s.abAnteil = (int) Math.round(s.autobahn / summe * 100);
			s.stAnteil = (int) Math.round(s.stadt / summe * 100);
			s.lsAnteil = (int) Math.round(s.landstrasse / summe * 100);
		}
		return s;
	}

	public static double kmKostenStrecke(int car) {
		// A stop of Long.MAX_VALUE admits every entry.
		return streckeGesamt(car, 0, Long.MAX_VALUE);
	}

	public static double ubersichtKatSpritKosten(long start, long stop, int car, int sprit) {
		return einWert("select sum(kosten) from verlauf where " + tankWhere(car, sprit), car, sprit, start, stop);
	}

	/** A repeating item's average payment is spread over its interval, otherwise the sum over zr months. */
	public static Werte kostenSubKat(long start, long stop, int car, int posten, String wh, int einmalZahlung, double zr) {
		Werte w = new Werte();
		// Selects the category posten instead of refuels and counts all its entries in the range.
		Cursor c = DBZugriff.getCursorRaw("select sum(kosten), count(*) from verlauf where " + (car > 0 ? "car=?" : "car>?")
				+ " AND kat=? AND tsm>=? AND tsm<=?", new String[] {"" + car, "" + posten, "" + start, "" + stop});
		if (c.moveToFirst()) {
			w.sum1 = c.getDouble(0);
			w.anzahl = c.getInt(1);
		}
		c.close();
		// A recurring item (einmalZahlung 0 with a known interval) spreads each average payment
		// over its interval: two yearly payments totalling 600 give 600/2/12 = 25 per month.
		// Without payments, or for one-off items, the sum is divided by zr; a zr of 0 or below
		// leaves monthly unset.
		int intervall = einmalZahlung == 0 ? whMonate(wh) : 0;
		if (intervall > 0 && w.anzahl > 0)
			w.monthly = w.sum1 / w.anzahl / intervall;
		else if (zr > 0)
			w.monthly = w.sum1 / zr;
		w.yearly = w.monthly * 12;
		return w;
	}

	/** Trend: the last three full refuels against the average, within 2 % equal. */
	public static Werte verbrauch(ZeitraumParam period, int car, int sprit) {
		StartStopMillis ssm = new StartStopMillis();
		// Resolves the period into start and stop for this car.
		ssm.getStartStopMillis(period, car);
		Werte w = ubersichtVerbrauch(period.period, car, sprit, ssm.start, ssm.stop);
		// The newest three full refuels in the range; the order and limit are appended after the
		// condition.
		Werte letzte = vollBetankungen(" order by tsm desc limit 3", car, sprit, ssm.start, ssm.stop);
		// Example: with an average of 6.0, a recent 6.2 is above 6.12 and counts as rising.
		// Anything from 5.88 to 6.12 leaves tendenz unset.
		if (letzte.anzahl > 0 && w.avg > 0) {
			if (letzte.avg > w.avg * 1.02)
				w.tendenz = "tendenz_steigend";
			else if (letzte.avg < w.avg * 0.98)
				w.tendenz = "tendenz_fallend";
		}
		return w;
	}

	public static Werte ubersichtVerbrauch(String period, int car, int sprit, long start, long stop) {
		return vollBetankungen("", car, sprit, start, stop);
	}

	private static Werte vollBetankungen(String rest, int car, int sprit, long start, long stop) {
		// Only full refuels that have a distance since the previous full refuel.
		Cursor c = abfrage("select vol, entfernung from verlauf where " + tankWhere(car, sprit)
				+ " AND teilbetankung=0 AND entfernung>0" + rest, car, sprit, start, stop);
		double vol = 0d, entf = 0d;
		ArrayList<Double> werte = new ArrayList<Double>();
		while (c.moveToNext()) {
			vol += c.getDouble(0);
			entf += c.getDouble(1);
			// Each entry's own consumption feeds the min and max.
			werte.add(Verbrauch.kalkVerbrauch(c.getDouble(0), c.getDouble(1), sprit));
		}
		c.close();
		Werte w = minMax(werte);
		// The average is total volume over total distance, not the mean of the entries, so long
		// stretches weigh more. It replaces the mean that minMax set.
		w.avg = entf > 0 ? Verbrauch.kalkVerbrauch(vol, entf, sprit) : 0d;
		return w;
	}

	public static Werte reichweite(String period, int car, int sprit, long start, long stop) {
		// Range per entry is distance per volume times tank capacity. LPG entries, and electric
		// entries of petrol or diesel hybrids, use lpg_tankinhalt; all others use tankinhalt. For
		// example, 600 km on 40 with a capacity of 50 gives 750.
		Cursor c = abfrage("select verlauf.entfernung/verlauf.vol * (case when verlauf.sprit=" + Sprit.LPG
				+ " or (verlauf.sprit=" + Sprit.STROM + " and cars.sprit in (" + Antrieb.BENZIN_STROM + "," + Antrieb.DIESEL_STROM
				+ ")) then cars.lpg_tankinhalt else cars.tankinhalt end) from verlauf, cars where verlauf.car=cars._id AND "
				+ tankWhere(car, sprit, "verlauf.") + " AND verlauf.teilbetankung=0 AND verlauf.entfernung>0 AND verlauf.vol>0", car, sprit, start, stop);
		return werteAus(c);
	}

	public static Werte mengeBetankung(String period, int car, int sprit, long start, long stop) {
		return werteAus(abfrage("select vol0 from verlauf where " + tankWhere(car, sprit) + " AND vol0>0", car, sprit, start, stop));
	}

	public static Werte entfernungBetankung(String period, int car, int sprit, long start, long stop) {
		return werteAus(abfrage("select entfernung0 from verlauf where " + tankWhere(car, sprit) + " AND entfernung0>0", car, sprit, start, stop));
	}

	public static Werte abstandBetankung(String period, int car, int sprit, long start, long stop) {
		// Sorted by car and then time, so consecutive rows of one car give the days between
		// refuels. The first row of each car only sets the reference.
		Cursor c = abfrage("select car, tsm from verlauf where " + tankWhere(car, sprit) + " order by car, tsm", car, sprit, start, stop);
		ArrayList<Double> werte = new ArrayList<Double>();
		int vorCar = -1;
		long vorTsm = 0;
		while (c.moveToNext()) {
			if (c.getInt(0) == vorCar)
				werte.add((double) (Datum.tagesAnfang(c.getLong(1)) - Datum.tagesAnfang(vorTsm)) / 86400000L);
			vorCar = c.getInt(0);
			vorTsm = c.getLong(1);
		}
		c.close();
		return minMax(werte);
	}

	public static Werte kostenBetankung(String period, int car, int sprit, long start, long stop) {
		return werteAus(abfrage("select kosten from verlauf where " + tankWhere(car, sprit), car, sprit, start, stop));
	}

	public static Werte spritPreis(String period, int car, int sprit, long start, long stop) {
		// Per-entry prices feed the min and max. The average is total cost over total volume, so
		// large refuels weigh more.
		Werte w = werteAus(abfrage("select kosten/vol0 from verlauf where " + tankWhere(car, sprit) + " AND vol0>0", car, sprit, start, stop));
		w.avg = einWert("select sum(kosten)/sum(vol0) from verlauf where " + tankWhere(car, sprit) + " AND vol0>0", car, sprit, start, stop);
		return w;
	}

	public static Werte tankstellen(int tankstelle, long start, long stop, int car, int sprit) {
		Werte w = new Werte();
		ArrayList<String> args = argumente(car, sprit, start, stop);
		// The station id goes last, matching the trailing tankstelle placeholder after those of
		// tankWhere.
		args.add("" + tankstelle);
		Cursor c = DBZugriff.getCursorRaw("select count(*), sum(kosten), sum(vol0) from verlauf where " + tankWhere(car, sprit)
				+ " AND tankstelle=?", args.toArray(new String[0]));
		if (c.moveToFirst()) {
			w.anzahl = c.getInt(0);
			// A volume-weighted price, or 0 when there is no volume.
			w.avg = c.getDouble(2) > 0 ? c.getDouble(1) / c.getDouble(2) : 0d;
		}
		c.close();
		return w;
	}

	/**
	 * Months per payment interval. Unknown values give 0, which kostenSubKat treats as
	 * non-recurring.
	 */
	static int whMonate(String wh) {
		if ("monthly".equals(wh))
			return 1;
		if ("quarterly".equals(wh))
			return 3;
		if ("halfyearly".equals(wh))
			return 6;
		if ("yearly".equals(wh))
			return 12;
		return 0;
	}

	private static String tankWhere(int car, int sprit) {
		return tankWhere(car, sprit, "");
	}

	private static String tankWhere(int car, int sprit, String t) {
		// Placeholders come in the order car, sprit (only when sprit is 0 or more), start, stop,
		// and argumente must add values in exactly that order. A car of 0 uses "car>?" with 0,
		// which matches every car. The prefix t qualifies each column for joins.
		return t + "kat=0 AND " + t + (car > 0 ? "car=?" : "car>?") + (sprit >= 0 ? " AND " + t + "sprit=?" : "")
				+ " AND " + t + "tsm>=? AND " + t + "tsm<=?";
	}

	private static ArrayList<String> argumente(int car, int sprit, long start, long stop) {
		ArrayList<String> args = new ArrayList<String>();
		args.add("" + car);
		// Matches the sprit placeholder that tankWhere adds under the same condition.
		if (sprit >= 0)
			args.add("" + sprit);
		args.add("" + start);
		args.add("" + stop);
		return args;
	}

	private static Cursor abfrage(String sql, int car, int sprit, long start, long stop) {
		return DBZugriff.getCursorRaw(sql, argumente(car, sprit, start, stop).toArray(new String[0]));
	}

	private static double einWert(String sql, int car, int sprit, long start, long stop) {
		return DBZugriff.getWert(sql, argumente(car, sprit, start, stop).toArray(new String[0]));
	}

	private static Werte werteAus(Cursor c) {
		ArrayList<Double> werte = new ArrayList<Double>();
		while (c.moveToNext())
			werte.add(c.getDouble(0));
		c.close();
		return minMax(werte);
	}

	private static Werte minMax(ArrayList<Double> werte) {
		Werte w = new Werte();
		// Empty input returns a new Werte without setting any field.
		if (werte.isEmpty())
			return w;
		// The extremes start at opposite limits, so the first value replaces both.
		w.min = Double.MAX_VALUE;
		w.max = -Double.MAX_VALUE;
		double summe = 0d;
		for (double d : werte) {
			w.min = Math.min(w.min, d);
			w.max = Math.max(w.max, d);
			summe += d;
		}
		w.avg = summe / werte.size();
		w.anzahl = werte.size();
		return w;
	}
}
