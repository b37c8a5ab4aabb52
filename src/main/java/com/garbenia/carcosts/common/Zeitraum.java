/*
 * Builds the choice lists for a time-period selector and the captions that describe the current
 * car, category and period selection. fill looks up the earliest history timestamp and purchase
 * date, for one car or all, and passes them to fillFromTimestamps. That method appends to three
 * parallel lists, in which the same index gives two label texts and the period key. The static
 * caption builders read the shared selection in MyApp and set its car id back to 0 when that id is
 * no longer in the given array.
 */
package com.garbenia.carcosts.common;

import android.content.res.Resources;
import android.database.Cursor;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Zeitraum {
	/**
	 * Labels in the same order as zeitraumWerte; fillFromTimestamps fills it with the same texts
	 * as zeitraumAnzeigeVerlauf.
	 */
	public ArrayList<String> zeitraumAnzeige = new ArrayList<String>();
	public ArrayList<String> zeitraumAnzeigeVerlauf = new ArrayList<String>();
	/**
	 * Period keys: the P_ constants for the seven fixed entries, then "y" followed by a four-digit
	 * year. The lists are only appended to, so a second fill on the same instance adds every entry
	 * again.
	 */
	public ArrayList<String> zeitraumWerte = new ArrayList<String>();
	
	public static final String P_ALL = "gesamt";
	public static final String P_CUSTOM = "custom";
	public static final String P_12_MONTH = "12m";
	public static final String P_6_MONTH = "6m";
	public static final String P_3_MONTH = "3m";
	public static final String P_LAST_MONTH = "lastMonth";
	public static final String P_CURRENT_MONTH = "curMonth";
	public static final String P_LAST_YEAR = "lastYear";
	public static final String P_CURRENT_YEAR = "curYear";
	

	public void fill(int carId) {
		// A car id of 0 or less selects all cars through the positive-id conditions; a positive id
		// goes into the SQL text directly as an int.
		String whereCars = "_id>0";
		String whereVerlauf = "car>0";
		if (carId > 0) {
			whereCars = "_id=" + carId;
			whereVerlauf = "car=" + carId;
		}
		//Alle Kfz -> verlauf, Kfz -> cars
		Cursor cursor = DBZugriff.getCursor("verlauf", false,
				new String[] {"min(tsm)"}, whereVerlauf, null, null);
		// An empty result leaves 0, which fillFromTimestamps treats as no data.
		long tsm_verlauf = 0;
		if (cursor.moveToFirst())
			tsm_verlauf = cursor.getLong(0);
		cursor.close();

		cursor = DBZugriff.getCursor("cars", false,
				new String[] {"min(kaufdatum_ms)"}, whereCars, null, null);
		long tsm_cars = 0;
		if (cursor.moveToFirst())
			tsm_cars = cursor.getLong(0);
		cursor.close();
		
		fillFromTimestamps(tsm_verlauf, tsm_cars);
	}
	
	/**
	 * The earlier of the two start times decides the oldest year; a purchase date of 0 (not set)
	 * is ignored. Without entries the list falls back to the current year and the two before it.
	 * Example: in year Y with data starting in Y-3, the keys yY, yY-1, yY-2 and yY-3 follow the
	 * seven fixed entries.
	 */
	public void fillFromTimestamps(long tsm_verlauf, long tsm_cars) {
		long tsm_minimum = tsm_verlauf;
		// The purchase date replaces the history start only when it is set and earlier; with no
		// history entries (0) no purchase date can be earlier, so the three-year fallback applies.
		if (tsm_cars > 0 && tsm_cars < tsm_verlauf)
			tsm_minimum = tsm_cars;
		Resources res = MyApp.appCtx.getResources();
		Calendar calendar = Calendar.getInstance();
		int jahr_aktuell = calendar.get(Calendar.YEAR);
		// The oldest year is taken in the device's default time zone.
		calendar.setTimeInMillis(tsm_minimum);
		int jahr_frueher = jahr_aktuell-2;
		if (tsm_minimum > 0)
			jahr_frueher = calendar.get(Calendar.YEAR);
		
		//Anzeige gleich, aber Länge mit leerer Größe identisch
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_all_verlauf));
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_custom));
		
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_12m));
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_6m));
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_3m));
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_curMonth));
		zeitraumAnzeige.add(res.getString(R.string.zrspinner_lastMonth));
		
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_all_verlauf));
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_custom));
		
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_12m));
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_6m));
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_3m));
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_curMonth));
		zeitraumAnzeigeVerlauf.add(res.getString(R.string.zrspinner_lastMonth));
		
		// Keys are added in the same order as the labels above, so a selector position maps to
		// both.
		zeitraumWerte.add(P_ALL);
		zeitraumWerte.add(P_CUSTOM);
		
		zeitraumWerte.add(P_12_MONTH);
		zeitraumWerte.add(P_6_MONTH);
		zeitraumWerte.add(P_3_MONTH);
		zeitraumWerte.add(P_CURRENT_MONTH);
		zeitraumWerte.add(P_LAST_MONTH);
		
		for (int jahr=jahr_aktuell; jahr >= jahr_frueher; jahr--) {
			zeitraumWerte.add("y"+jahr);
			zeitraumAnzeige.add(""+jahr);
			zeitraumAnzeigeVerlauf.add(""+jahr);
		}
	}

	//Rückgabe Text für Kfz und Zeitraum
	public static String datenAuswahlString_old(int[] carIds, String[] carBez,
			ArrayList<String> tbWerte, ArrayList<String> tbAnzeige) {
		// carIds and carBez are parallel arrays. The selection fields in MyApp are read and may be
		// rewritten: an unknown car id becomes 0 and an out-of-range period position becomes 0.
		String carText = "";
		//gespeicherte kfz_id noch vorhanden (ggf. ungültig, wenn zwischendurch gelöscht)?
		if (MyApp.selectedCarId != 0) {
			boolean vorhanden = false;
			for (int i=0; i<carIds.length; i++) {
				if (carIds[i] == MyApp.selectedCarId) {
					vorhanden = true;
					carText = carBez[i];
					break;
				}
			}
			if (vorhanden == false)
				MyApp.selectedCarId = 0;
		}
		if (MyApp.selectedCarId == 0) {
			carText = MyApp.getAppCtx().getString(R.string.carspinner_all);
		}

		if (MyApp.selectedZrPos >= tbWerte.size() || MyApp.selectedZrPos < 0)
			MyApp.selectedZrPos = 0;
		String zrString = "";
		// Position 0 is the all-time entry, whose caption uses its own resource rather than the
		// list label.
		if (MyApp.selectedZrPos == 0 ) {
			zrString = MyApp.getAppCtx().getString(R.string.zrspinner_gesamt);
		} else {
			if (tbWerte.get(MyApp.selectedZrPos).equals(Zeitraum.P_CUSTOM)) {
				String vonText = "";
				// A bound of 0 means an open end: from the start, or up to today.
				if (MyApp.fromMs == 0) {
					vonText = MyApp.getAppCtx().getString(R.string.ds_vonanfang);
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(MyApp.fromMs);
					vonText = Datum.getDatestamp(cal.getTime());
				}
				String bisText = "";
				if (MyApp.toMs == 0) {
					bisText = MyApp.getAppCtx().getString(R.string.ds_heute);
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(MyApp.toMs);
					bisText = Datum.getDatestamp(cal.getTime());
				}
				zrString = vonText + " " + MyApp.getAppCtx().getString(R.string.ds_bis) + " " + bisText;
			} else
				zrString = tbAnzeige.get(MyApp.selectedZrPos);
		}
		
		// Result shape: car text, a slash, then the period text.
		String ergText = carText + " / " + zrString;
		return ergText;
	}
	
	/**
	 * Same caption as datenAuswahlString_old, but the period comes from p instead of MyApp; the
	 * car check still reads and may reset MyApp.selectedCarId.
	 */
	public static String datenAuswahlString(int[] carIds, String[] carBez, ZeitraumParam p, String prefix) {
		String carText = "";
		if (prefix == null || prefix.length() == 0)
			prefix = "-";
		
		//gespeicherte kfz_id noch vorhanden (ggf. ungültig, wenn zwischendurch gelöscht)?
		if (MyApp.selectedCarId != 0) {
			boolean vorhanden = false;
			for (int i=0; i<carIds.length; i++) {
				if (carIds[i] == MyApp.selectedCarId) {
					vorhanden = true;
					carText = carBez[i];
					break;
				}
			}
			if (vorhanden == false)
				MyApp.selectedCarId = 0;
		}
		if (MyApp.selectedCarId == 0) {
			carText = MyApp.getAppCtx().getString(R.string.carspinner_all);
		}

		int position = p.selectedPosition;
		long fromMs = 0;
		long toMs = 0;
		// Custom bounds are taken only when p.period is the custom key; otherwise both stay 0 and
		// print as open ends.
		if (p.period.equals(Zeitraum.P_CUSTOM)) {
			fromMs = p.msFrom;
			toMs = p.msTo;
		}
		
		if (position >= p.zeitraumWerte.size() || position < 0)
			position = 0;
		String zrString = "";
		// The prefix kostenLinien always gets the all-time caption, whatever position p holds; an
		// empty or null prefix became "-" above and matches no special case.
		if (prefix.equals("kostenLinien"))
			position = 0;
		if (position == 0 ) {
			zrString = MyApp.getAppCtx().getString(R.string.zrspinner_gesamt);
		} else {
			if (p.zeitraumWerte.get(position).equals(Zeitraum.P_CUSTOM)) {
				String vonText = "";
				if (fromMs == 0) {
					vonText = MyApp.getAppCtx().getString(R.string.ds_vonanfang);
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(fromMs);
					vonText = Datum.getDatestamp(cal.getTime());
				}
				String bisText = "";
				if (toMs == 0) {
					bisText = MyApp.getAppCtx().getString(R.string.ds_heute);
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(toMs);
					bisText = Datum.getDatestamp(cal.getTime());
				}
				zrString = vonText + " " + MyApp.getAppCtx().getString(R.string.ds_bis) + " " + bisText;
			} else
				zrString = p.zeitraumAnzeige.get(position);
		}
		
		String ergText = carText + " / " + zrString;
		return ergText;
	}

	/**
	 *  Rückgabe Text für Kfz, Kategorie und Zeitraum
	 * 	Umsortiert damit Suchergebnisse möglicherweise mehrzeilig sein können
	 */
	public static String verlaufAuswahlString(int[] carIds, String[] carBez,
			HashMap<Integer, String> hmSpecialKat,
			int position, int paramSelectedSpecialKat, String paramSelSearchText,
			ZeitraumParam p) {
		String carText = "";
		//gespeicherte kfz_id noch vorhanden (ggf. ungültig, wenn zwischendurch gelöscht)?
		if (MyApp.selectedCarId != 0) {
			boolean vorhanden = false;
			for (int i=0; i<carIds.length; i++) {
				if (carIds[i] == MyApp.selectedCarId) {
					vorhanden = true;
					carText = carBez[i];
					break;
				}
			}
			if (vorhanden == false)
				MyApp.selectedCarId = 0;
		}
		if (MyApp.selectedCarId == 0) {
			carText = MyApp.getAppCtx().getString(R.string.carspinner_all);
		}

		Resources res = MyApp.getAppCtx().getResources();
		String[] pk_master = res.getStringArray(R.array.master_kat_anzeige);
		String katString = "";
		// A positive special category wins over position; then -1 gives the all-categories text
		// and 0 the katspinner_tanken text.
		if (paramSelectedSpecialKat > 0) {
			katString = hmSpecialKat.get(paramSelectedSpecialKat);
		} else if (position == -1) {
			katString = MyApp.getAppCtx().getString(R.string.katspinner_all);
		} else if (position == 0) {
			katString = MyApp.getAppCtx().getString(R.string.katspinner_tanken);
		} else {
			// Positions are shifted by one against the master array, and positions past its end
			// show the note text. Example with five master names: position 3 shows pk_master[2],
			// position 6 shows katspinner_notiz.
			if (position > pk_master.length)
				katString = MyApp.getAppCtx().getString(R.string.katspinner_notiz);
			else
				katString = pk_master[position-1]; //ohne Tanken, daher -1
		}
		
		String zrString = "";
		// Unlike the other builders, selectedPosition is not range-checked here, so it must be a
		// valid index into p.zeitraumAnzeigeVerlauf.
		if (p.selectedPosition == 0) {
			zrString = MyApp.getAppCtx().getString(R.string.zrspinner_gesamt);
		} else {
			if (p.period.equals(Zeitraum.P_CUSTOM)) {
				String vonText = "";
				if (p.msFrom == 0) {
					vonText = MyApp.getAppCtx().getString(R.string.ds_vonanfang);
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(p.msFrom);
					vonText = Datum.getDatestamp(cal.getTime());
				}
				String bisText = "";
				if (p.msTo == 0) {
					bisText = MyApp.getAppCtx().getString(R.string.ds_heute);
				} else {
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(p.msTo);
					bisText = Datum.getDatestamp(cal.getTime());
				}
				zrString = vonText + " " + MyApp.getAppCtx().getString(R.string.ds_bis) + " " + bisText;
			} else {
				zrString = p.zeitraumAnzeigeVerlauf.get(p.selectedPosition);
			}
		}
		
		// Car and category share the first line and the period takes the second; a non-empty
		// search text adds a third, which is why paramSelSearchText must not be null.
		String ergText = carText + " / " + katString + "\n" + zrString;
		if (paramSelSearchText.length() > 0)
			ergText = ergText + "\n" + res.getString(R.string.ds_textsucheAnzeige) + ": \"" + paramSelSearchText + "\"";
		return ergText;
	}
}
