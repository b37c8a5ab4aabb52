/*
 * Edits a fill-up row (kat 0) of table verlauf. After the fields are loaded, the fuel list is
 * rebuilt from the selected car's drive type whenever the car spinner changes. Saving must keep
 * consumption data consistent. speichern reads the entry's old time, car and fuel before writing.
 * It then rebooks this entry and the next fill-up after it, and also the successor at the old
 * position if the entry moved. Deleting rebooks the old successor after removing the row.
 */
package com.garbenia.carcosts.gui.verlauf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Cars;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sprit;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/** Editor einer Betankung (kat 0) */
public class TankenFragment extends EintragFragment {

	/**
	 * Implemented by both hosts of the editors; EintragFragment.fertig calls finished() on the
	 * parent fragment or the activity.
	 */
	public interface OnFinishListener {
		void finished();
	}

	private int[] carIds;
	private int[] spritIds = new int[0];
	private ArrayList<Integer> tankstellenIds;
	/**
	 * Stored fuel of the loaded row; fillSprit uses it only until the fuel spinner has items of
	 * its own.
	 */
	private int spritVorgabe = -1;

	public static TankenFragment newInstance(Bundle args) {
		TankenFragment frag = new TankenFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		erstellen(inflater, container, R.layout.tanken_fragment);
		int car = MyApp.selectedCarId, tankstelle = 0;
		// Defaults split the route 34/33/33, which meets speichern's rule that the three shares
		// sum to 100.
		int autobahn = 34, landstrasse = 33, stadt = 33;
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"car", "sprit", "tsm", "tacho", "vol0", "kosten",
					"teilbetankung", "tankstelle", "autobahn", "landstrasse", "stadt", "notiz"}, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				car = c.getInt(0);
				spritVorgabe = c.getInt(1);
				tsm = c.getLong(2);
				setText(R.id.tankenTachoEdt, zahlText(c.getDouble(3)));
				setText(R.id.tankenVolEdt, zahlText(c.getDouble(4)));
				setText(R.id.tankenKostenEdt, zahlText(c.getDouble(5)));
				((CheckBox) mView.findViewById(R.id.tankenTeilCb)).setChecked(c.getInt(6) == 1);
				tankstelle = c.getInt(7);
				autobahn = c.getInt(8);
				landstrasse = c.getInt(9);
				stadt = c.getInt(10);
				setText(R.id.tankenNotizEdt, notizAusDb(c.getString(11)));
			}
			c.close();
		}
		setText(R.id.tankenTachoTv, getString(R.string.edit_tacho) + " [" + MyApp.entfEh + "]");
		setText(R.id.tankenKostenTv, getString(R.string.edit_kosten) + " [" + MyApp.waehrung + "]");
		setText(R.id.tankenAutobahnEdt, "" + autobahn);
		setText(R.id.tankenLandstrasseEdt, "" + landstrasse);
		setText(R.id.tankenStadtEdt, "" + stadt);

		Cars cars = new Cars();
		cars.loadData(false, false, car);
		carIds = cars.ids;
		// The car spinner gets the listener so a car change rebuilds the fuel list.
		spinner(R.id.tankenCarSp, cars.titles, Math.max(cars.selectedPosition, 0)).setOnItemSelectedListener(this);
		fillSprit();

		tankstellenIds = new ArrayList<Integer>();
		ArrayList<String> namen = new ArrayList<String>();
		// Row 0 is the "no filling station" choice with id 0, so list position and id list stay
		// aligned.
		tankstellenIds.add(0);
		namen.add(getString(R.string.edit_keine_tankstelle));
		Cursor c = DBZugriff.getCursor("tankstellen", false, new String[]{"_id", "name"}, null, "name", null);
		while (c.moveToNext()) {
			tankstellenIds.add(c.getInt(0));
			namen.add(c.getString(1));
		}
		c.close();
		// A station id no longer in the table gives indexOf -1, so row 0 is selected instead.
		spinner(R.id.tankenTankstelleSp, namen.toArray(new String[0]), Math.max(tankstellenIds.indexOf(tankstelle), 0));

		mView.findViewById(R.id.tankenZeitBtn).setOnClickListener(this);
		knoepfe(savedInstanceState, R.id.tankenDatumBtn, R.id.tankenFotoBtn);
		return mView;
	}

	void zeigeDatum() {
		setText(R.id.tankenDatumBtn, Datum.getDatestampFromMs(tsm));
		setText(R.id.tankenZeitBtn, new SimpleDateFormat(Helper.getPrefTimeFormat()).format(new Date(tsm)));
	}

	private void fillSprit() {
		int spritPos = position(R.id.tankenSpritSp);
		// Before the first fill the spinner has no adapter, its position is -1, and the stored
		// fuel spritVorgabe is used; later the current choice is carried over.
		int alt = spritPos >= 0 && spritPos < spritIds.length ? spritIds[spritPos] : spritVorgabe;
		int antrieb = 0;
		if (carIds.length > 0) {
			// The car's sprit column selects which fuel types are offered; with no car the drive
			// index stays 0.
			Cursor c = DBZugriff.getCursor("cars", false, new String[]{"sprit"}, "_id=" + carIds[position(R.id.tankenCarSp)], null, null);
			if (c.moveToFirst())
				antrieb = c.getInt(0);
			c.close();
		}
		spritIds = Helper.car_sprit_auswahl[antrieb];
		String[] anzeige = getResources().getStringArray(R.array.spritart_anzeige);
		String[] namen = new String[spritIds.length];
		int pos = 0;
		for (int i = 0; i < spritIds.length; i++) {
			namen[i] = anzeige[spritIds[i]];
			// If the previous fuel is offered for the new car it stays selected, otherwise the
			// first fuel is.
			if (spritIds[i] == alt)
				pos = i;
		}
		spinner(R.id.tankenSpritSp, namen, pos).setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
		// The car spinner rebuilds the fuel list; the fuel spinner updates the volume unit,
		// showing the electricity unit when the fuel is Sprit.STROM. The station spinner has no
		// listener.
		if (parent.getId() == R.id.tankenCarSp)
			fillSprit();
		else
			setText(R.id.tankenVolTv, getString(R.string.edit_menge) + " [" + (spritIds[position] == Sprit.STROM.intValue() ? MyApp.volBezStrom : MyApp.volBez) + "]");
	}

	boolean speichern() {
		if (carIds.length == 0)
			return fehler(R.string.edit_fehler_auto);
		double vol0 = zahl(R.id.tankenVolEdt);
		if (vol0 <= 0)
			return fehler(R.string.edit_fehler_menge);
		// The (int) casts truncate, e.g. 33.9 counts as 33.
		int autobahn = (int) zahl(R.id.tankenAutobahnEdt), landstrasse = (int) zahl(R.id.tankenLandstrasseEdt), stadt = (int) zahl(R.id.tankenStadtEdt);
		// Each share must be non-negative and all three must sum exactly to 100; 50/30/20 passes,
		// while 50/30/30 or 110/-5/-5 is rejected.
		if (autobahn < 0 || landstrasse < 0 || stadt < 0 || autobahn + landstrasse + stadt != 100)
			return fehler(R.string.edit_fehler_strecke);
		int car = carIds[position(R.id.tankenCarSp)];
		int sprit = spritIds[position(R.id.tankenSpritSp)];
		double tacho = zahl(R.id.tankenTachoEdt);

		ContentValues val = new ContentValues();
		val.put("sprit", sprit);
		val.put("tacho", tacho);
		val.put("vol0", vol0);
		val.put("kosten", zahl(R.id.tankenKostenEdt));
		val.put("teilbetankung", ((CheckBox) mView.findViewById(R.id.tankenTeilCb)).isChecked() ? 1 : 0);
		val.put("tankstelle", tankstellenIds.get(position(R.id.tankenTankstelleSp)));
		val.put("autobahn", autobahn);
		val.put("landstrasse", landstrasse);
		val.put("stadt", stadt);
		// Read before the write, because afterwards the row already holds the new values.
		long[] alt = lage();
		schreibeEintrag(val, car, 0, R.id.tankenNotizEdt);
		// Uses the id returned by schreibeEintrag, so a brand-new fill-up is booked under its real
		// row id.
		verbrauchBuchen(id, tsm, car, tacho, sprit);
		// The next fill-up of this car and fuel after the new time depends on this entry and is
		// rebooked.
		naechsteBuchen(new long[]{tsm, car, sprit});
		// If time, car or fuel changed, the fill-up that followed the old position has lost its
		// predecessor, e.g. an entry moved from March to May leaves the April fill-up to be
		// recomputed.
		if (alt != null && (alt[0] != tsm || alt[1] != car || alt[2] != sprit))
			nachfolgerNeu(alt);
		return true;
	}

	void loeschen() {
		// A new, never-saved entry has no row, so nothing is deleted.
		long[] alt = lage();
		if (alt != null) {
			loescheEintrag();
			nachfolgerNeu(alt);
		}
	}

	/** tsm, car, sprit des gespeicherten Eintrags oder null */
	private long[] lage() {
		Cursor c = DBZugriff.getCursor("verlauf", false, new String[]{"tsm", "car", "sprit"}, "_id=" + id, null, null);
		long[] lage = c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1), c.getLong(2)} : null;
		c.close();
		return lage;
	}

	private static void nachfolgerNeu(long[] lage) {
		// Called with odometer 0 for the old position, then the next full fill-up and the next
		// fill-up of that car and fuel are booked again.
		Verbrauch.setNextFuelStop(lage[0], (int) lage[1], 0);
		Verbrauch.setNextVollBetankung(lage[0], (int) lage[1], (int) lage[2]);
		naechsteBuchen(lage);
	}

	/** Die nächste Betankung dieses Kfz und dieser Spritart wird neu geprüft und gebucht */
	private static void naechsteBuchen(long[] lage) {
		// tsm>? is strict, so a fill-up with the same timestamp is not treated as the successor;
		// ties on a later tsm go to the lower _id.
		Cursor c = DBZugriff.getCursorRaw("select _id,tsm,tacho from verlauf where kat=0 and car=? and sprit=? and tsm>? order by tsm,_id limit 1",
				new String[]{"" + lage[1], "" + lage[2], "" + lage[0]});
		if (c.moveToFirst())
			verbrauchBuchen(c.getLong(0), c.getLong(1), (int) lage[1], c.getDouble(2), (int) lage[2]);
		c.close();
	}

	/** Wie Sync.setVerbrauch: falscher Tachostand = mode 11 */
	public static void verbrauchBuchen(long id, long tsm, int car, double tacho, int sprit) {
		ContentValues m = new ContentValues();
		// An odometer error marks the row mode 11 and zeroes its distances and volume;
		// VerlaufFragment then shows the odometer-error note.
		if (Datum.testTachostand(id, tsm, car, tacho, sprit).error > 0) {
			m.put("mode", 11);
			m.put("entfernung0", 0);
			m.put("entfernung", 0);
			m.put("vol", 0);
		} else {
			// Valid readings reset mode to 0 and let Verbrauch update the neighbouring fuel stops
			// and full fill-ups.
			m.put("mode", 0);
			Verbrauch.setNextFuelStop(tsm, car, tacho);
			Verbrauch.setVollBetankung(id);
			Verbrauch.setNextVollBetankung(tsm, car, sprit);
		}
		DBZugriff.getDb().update("verlauf", m, "_id=?", new String[]{"" + id});
	}
}
