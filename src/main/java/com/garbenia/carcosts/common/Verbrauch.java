/*
 * Keeps the per-refuel distance and volume columns of verlauf in step with the odometer and
 * computes consumption from them in the user's units. The set methods choose which refuel entries
 * to recompute and pass each one to berechne. berechne derives entfernung0, entfernung and vol
 * from earlier rows and writes them unless isTest is set. The public recompute methods are static
 * synchronized, so recomputations from different threads run one at a time. The test methods count
 * rows to decide whether a statistic has any data.
 */
package com.garbenia.carcosts.common;

import android.content.ContentValues;
import android.database.Cursor;

import com.garbenia.carcosts.db.DBZugriff;

/** entfernung0: seit der vorigen Betankung; entfernung, vol: seit der vorigen Vollbetankung. */
public class Verbrauch {

	/**
	 * Litres per UK and US gallon, and kilometres per mile.
	 */
	private static final double GAL_UK = 4.54609, GAL_US = 3.785411784, MEILE = 1.609344;

	public static void setNextFuelStop(long tsm, int autoid, double tacho) {
		setNextFuelStop(tsm, autoid, tacho, false);
	}

	/** Berechnet die nächste Betankung neu */
	public static synchronized void setNextFuelStop(long tsm, int autoid, double tacho, boolean isTest) {
		// Recomputes only the next refuel entry of the car after tsm, of any fuel type or fill
		// level.
		naechsteNeu("", new String[]{"" + autoid, "" + tsm}, isTest);
	}

	public static void setVollBetankung(long tankid) {
		setVollBetankung(tankid, false);
	}

	public static synchronized void setVollBetankung(long tankid, boolean isTest) {
		// Reads the car's starting odometer and its vollgetankt flag, used when the entry has no
		// earlier reading. For a missing entry both stay 0, and berechne then returns without
		// writing.
		Cursor c = DBZugriff.getCursorRaw("select cars.tacho_anfang,cars.vollgetankt from verlauf,cars where verlauf.car=cars._id and verlauf._id=?", new String[]{"" + tankid});
		double anfang = 0;
		int voll = 0;
		if (c.moveToFirst()) {
			anfang = c.getDouble(0);
			voll = c.getInt(1);
		}
		c.close();
		berechne(tankid, voll, anfang, isTest);
	}

	public static void setNextVollBetankung(long tsm, int autoid, int sprit) {
		setNextVollBetankung(tsm, autoid, sprit, false);
	}

	public static synchronized void setNextVollBetankung(long tsm, int autoid, int sprit, boolean isTest) {
		// The next full refuel of the same fuel type after tsm.
		naechsteNeu(" and teilbetankung=0 and sprit=?", new String[]{"" + autoid, "" + tsm, "" + sprit}, isTest);
	}

	private static void naechsteNeu(String bedingung, String[] args, boolean isTest) {
		// The extra condition goes before the ordering, so args must list car, then tsm, then any
		// extra values in placeholder order. Entries at the same time are ordered by _id.
		Cursor c = DBZugriff.getCursorRaw("select _id from verlauf where kat=0 and car=? and tsm>?" + bedingung + " order by tsm,_id limit 1", args);
		if (c.moveToFirst())
			setVollBetankung(c.getLong(0), isTest);
		c.close();
	}

	public static synchronized void setFirstBetankung(long autoid, int vollgetankt, double tacho, int sprit) {
		// Recomputes this fuel type's entries in order with the given start values.
		Cursor c = DBZugriff.getCursorRaw("select _id,teilbetankung from verlauf where kat=0 and car=? and sprit=? order by tsm,_id",
				new String[]{"" + autoid, "" + sprit});
		while (c.moveToNext()) {
			berechne(c.getLong(0), vollgetankt, tacho, false);
			// Stops after the first full refuel, since later entries measure from it rather than
			// from the start odometer.
			if (c.getInt(1) == 0)
				break;
		}
		c.close();
	}

	public static synchronized void setAllEntries(int autoid, int vollgetankt, double tacho) {
		Cursor c = DBZugriff.getCursorRaw("select _id from verlauf where kat=0 and car=? order by tsm,_id", new String[]{"" + autoid});
		while (c.moveToNext())
			berechne(c.getLong(0), vollgetankt, tacho, false);
		c.close();
	}

	private static void berechne(long tankid, int vollgetankt, double anfang, boolean isTest) {
		Cursor c = DBZugriff.getCursorRaw("select car,sprit,tsm,tacho,teilbetankung from verlauf where kat=0 and _id=?", new String[]{"" + tankid});
		if (!c.moveToFirst()) {
			c.close();
			return;
		}
		// Kept as strings for use as query arguments.
		String car = "" + c.getInt(0), sprit = "" + c.getInt(1), tsm = "" + c.getLong(2), id = "" + tankid;
		double tacho = c.getDouble(3);
		boolean teil = c.getInt(4) != 0;
		c.close();

		ContentValues val = new ContentValues();
		// Defaults to 0, so an entry with no reading or predecessor has its old value cleared.
		val.put("entfernung0", 0);
		if (tacho > 0) {
			// The previous entry of the car that has a reading, of any fuel and fill level.
			// Ordering by time and then _id gives entries at the same time a fixed order.
			c = DBZugriff.getCursorRaw("select tacho from verlauf where kat=0 and tacho>0 and car=? and (tsm<? or (tsm=? and _id<?)) order by tsm desc,_id desc limit 1",
					new String[]{car, tsm, tsm, id});
			if (c.moveToFirst())
				val.put("entfernung0", tacho - c.getDouble(0));
			else if (vollgetankt == 1)
				val.put("entfernung0", tacho - anfang);
			c.close();
		}
		double entfernung = 0, vol = 0;
		// Partial refuels and entries without a reading keep entfernung and vol at 0.
		if (!teil && tacho > 0) {
			// The previous full refuel of the same fuel that has a reading.
			c = DBZugriff.getCursorRaw("select tacho,tsm,_id from verlauf where kat=0 and tacho>0 and teilbetankung=0 and car=? and sprit=? and (tsm<? or (tsm=? and _id<?)) order by tsm desc,_id desc limit 1",
					new String[]{car, sprit, tsm, tsm, id});
			// Sums vol0 up to and including this entry, of any fill level. The condition added
			// below excludes the previous full refuel and everything before it.
			String summe = "select sum(vol0) from verlauf where kat=0 and car=? and sprit=? and (tsm<? or (tsm=? and _id<=?))";
			Cursor s = null;
			if (c.moveToFirst()) {
				entfernung = tacho - c.getDouble(0);
				String vTsm = "" + c.getLong(1);
				// Example: a previous full refuel at 20000 km, a 15 partial refuel since then, and
				// this full refuel of 30 at 20600 km give entfernung 600 and vol 45.
				s = DBZugriff.getCursorRaw(summe + " and (tsm>? or (tsm=? and _id>?))", new String[]{car, sprit, tsm, tsm, id, vTsm, vTsm, "" + c.getLong(2)});
			} else if (vollgetankt == 1) {
				entfernung = tacho - anfang;
				// With no earlier full refuel, all volume up to this entry counts, measured from
				// the start odometer.
				s = DBZugriff.getCursorRaw(summe, new String[]{car, sprit, tsm, tsm, id});
			}
			c.close();
			if (s != null) {
				if (s.moveToFirst())
					vol = s.getDouble(0);
				s.close();
			} else
				entfernung = 0;
		}
		val.put("entfernung", entfernung);
		val.put("vol", vol);
		schreiben(tankid, val, isTest);
	}

	private static void schreiben(long id, ContentValues val, boolean isTest) {
		// Test runs compute the values but never write them.
		if (isTest)
			return;
		DBZugriff.getDb().update("verlauf", val, "_id=?", new String[]{"" + id});
	}

	/**
	 * Converts to litres and kilometres first, then to the chosen unit. Electric volume is never
	 * converted from gallons.
	 */
	public static double kalkVerbrauch(double vol, double entfernung, int sprit) {
		if (vol <= 0 || entfernung <= 0)
			return 0;
		MyApp.getPrefs();
		String volEh = MyApp.volEh, verbrEh = MyApp.verbrEh;
		boolean strom = sprit == Sprit.STROM.intValue();
		double liter = vol;
		if (!strom && volEh.equals("galuk"))
			liter = vol * GAL_UK;
		else if (!strom && volEh.equals("galus"))
			liter = vol * GAL_US;
		double km = MyApp.entfEh.equals("mi") ? entfernung * MEILE : entfernung;

		if (verbrEh.equals("km/l"))
			return km / liter;
		if (verbrEh.startsWith("mpg")) {
			double gal = strom ? 1 : (verbrEh.equals("mpgus") ? GAL_US : GAL_UK);
			// For electric entries gal is 1, so volume stays in its own unit. Example: 500 km on
			// 40 l in mpgus gives 310.7 mi over 10.57 gal, about 29.4.
			return (km / MEILE) / (liter / gal);
		}
		// The default l/100km: 40 l over 500 km gives 8.0.
		return liter / km * 100;
	}

	public static double convToKwh(double wert, int sprit) {
		// Looks up the factor in Helper.convToKwh by fuel code. km/l divides by it, other
		// per-distance units multiply by it, and mpg values of electric entries are returned
		// unchanged.
		double faktor = Helper.convToKwh[sprit];
		MyApp.getPrefs();
		String verbrEh = MyApp.verbrEh;
		if (verbrEh.equals("km/l"))
			return wert / faktor;
		if (verbrEh.startsWith("mpg")) {
			if (sprit == Sprit.STROM.intValue())
				return wert;
			return wert / (faktor * (verbrEh.equals("mpgus") ? GAL_US : GAL_UK));
		}
		return wert * faktor;
	}

	public static boolean testVerbrauchDaten(int car) {
		// True when at least one full refuel has both a distance and a volume, which verbrauch
		// needs.
		return zaehle("verlauf", Cars.getCarWhere(car, null, "car") + " AND kat=0 AND teilbetankung=0 AND entfernung>0 AND vol>0") > 0;
	}

	public static boolean testTankenDaten(int car) {
		// True when any refuel has a distance since the previous refuel.
		return zaehle("verlauf", Cars.getCarWhere(car, null, "car") + " AND kat=0 AND entfernung0>0") > 0;
	}

	public static boolean testReichweiteDaten(int car) {
		// True when no car with refuels, among all cars or the one given, lacks a tank capacity;
		// reichweite multiplies by it.
		return zaehle("cars", Cars.getCarWhere(car, null, "_id")
				+ " AND _id IN (select car from verlauf where kat=0) AND tankinhalt<=0") == 0;
	}

	private static int zaehle(String table, String where) {
		// No arguments are passed because the where text already holds its values inline.
		return (int) DBZugriff.getWert("select count(*) from " + table + " where " + where, null);
	}
}
