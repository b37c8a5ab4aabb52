/*
 * Admin list of cars, each row shown as name and drive type, with an edit form for tank sizes,
 * starting odometer and purchase and sale data. Saving writes the cars row through schreiben and
 * then sets the fuel-consumption starting points through Verbrauch. Deleting removes the car's
 * history entries, including their photos, then the car itself, and clears the selected car if it
 * was this one.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.FotoTbl;

import java.util.ArrayList;

public class CarList extends AdminListe {

	int titel() {
		return R.string.admin_cars;
	}

	ArrayList<String> zeilen() {
		ArrayList<String> zeilen = new ArrayList<String>();
		String[] antriebe = getResources().getStringArray(R.array.car_sprit_anzeige);
		Cursor c = DBZugriff.getCursor("cars", false, new String[] { "_id", "carname", "sprit" }, null, "carname", null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			namen.add(c.getString(1));
			int sprit = c.getInt(2);
			// A sprit value outside the display array shows "?" instead of throwing.
			zeilen.add(c.getString(1) + " (" + (sprit >= 0 && sprit < antriebe.length ? antriebe[sprit] : "?") + ")");
		}
		c.close();
		return zeilen;
	}

	void bearbeiten(long id, String name) {
		View form = getLayoutInflater().inflate(R.layout.car_edit, null);
		String format = Helper.getPrefDateFormat();
		((TextView) form.findViewById(R.id.carKaufdatumTv)).setText(getString(R.string.car_kaufdatum, format));
		((TextView) form.findViewById(R.id.carVerkaufdatumTv)).setText(getString(R.string.car_verkaufdatum, format));
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("cars", false, new String[] { "carname", "sprit", "tankinhalt", "lpg_tankinhalt", "tacho_anfang",
					"vollgetankt", "kaufdatum_ms", "kaufpreis", "spritsub", "neuwert" }, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				setText(form, R.id.carNameEdt, c.getString(0));
				((Spinner) form.findViewById(R.id.carSpritSp)).setSelection(c.getInt(1));
				setText(form, R.id.carTankEdt, zahl(c.getDouble(2)));
				setText(form, R.id.carLpgTankEdt, zahl(c.getDouble(3)));
				setText(form, R.id.carTachoEdt, zahl(c.getDouble(4)));
				((CheckBox) form.findViewById(R.id.carVollCb)).setChecked(c.getInt(5) == 1);
				// A stored 0 ms means no date and leaves the field empty.
				setText(form, R.id.carKaufdatumEdt, c.getLong(6) > 0 ? Datum.getDatestampFromMs(c.getLong(6)) : "");
				setText(form, R.id.carKaufpreisEdt, zahl(c.getDouble(7)));
				// The sale date is kept in column spritsub and the sale price in neuwert, matching
				// what speichern writes.
				setText(form, R.id.carVerkaufdatumEdt, c.getLong(8) > 0 ? Datum.getDatestampFromMs(c.getLong(8)) : "");
				setText(form, R.id.carVerkaufpreisEdt, zahl(c.getDouble(9)));
			}
			c.close();
		}
		dialogZeigen(R.string.admin_cars, form, id, name);
	}

	boolean speichern(long id, View form) {
		String name = getText(form, R.id.carNameEdt);
		if (nameFehlt(name))
			return false;
		// An empty date gives 0, and an invalid one gives -1 with a toast from datumMs. The sale
		// date is only parsed when the purchase date is valid, so the user sees at most one toast.
		long kaufMs = datumOderNull(getText(form, R.id.carKaufdatumEdt));
		long verkaufMs = kaufMs < 0 ? 0 : datumOderNull(getText(form, R.id.carVerkaufdatumEdt));
		if (kaufMs < 0 || verkaufMs < 0)
			return false;
		int sprit = ((Spinner) form.findViewById(R.id.carSpritSp)).getSelectedItemPosition();
		int voll = ((CheckBox) form.findViewById(R.id.carVollCb)).isChecked() ? 1 : 0;
		double tacho = wert(getText(form, R.id.carTachoEdt));
		ContentValues val = new ContentValues();
		val.put("carname", name);
		val.put("sprit", sprit);
		val.put("tankinhalt", wert(getText(form, R.id.carTankEdt)));
		val.put("lpg_tankinhalt", wert(getText(form, R.id.carLpgTankEdt)));
		val.put("tacho_anfang", tacho);
		val.put("vollgetankt", voll);
		val.put("kaufdatum_ms", kaufMs);
		val.put("kaufdatum", kaufMs > 0 ? Datum.getIntTimestampFromMs(kaufMs) : "");
		val.put("kaufpreis", wert(getText(form, R.id.carKaufpreisEdt)));
		val.put("spritsub", verkaufMs);
		val.put("neuwert", wert(getText(form, R.id.carVerkaufpreisEdt)));
		// For a new car, schreiben returns the inserted id, which the Verbrauch calls below need.
		id = schreiben("cars", val, id);
		// wie Sync bei geänderten Autos
		if (voll == 1) {
			// Only with vollgetankt set does the purchase time, with the starting odometer, become
			// a first fuel stop, once for each fuel listed in Helper.car_sprit_auswahl for this
			// drive type.
			Verbrauch.setNextFuelStop(kaufMs, (int) id, tacho);
			for (int spritone : Helper.car_sprit_auswahl[sprit])
				Verbrauch.setNextVollBetankung(kaufMs, (int) id, spritone);
		}
		for (int spritone : Helper.car_sprit_auswahl[sprit])
			Verbrauch.setFirstBetankung(id, voll, tacho, spritone);
		return true;
	}

	void loeschenFragen(long id, String name) {
		// Counts the car's history entries so that the confirmation can say how many will go with
		// it.
		int anzahl = (int) DBZugriff.getWert("select count(*) from verlauf where car=?", new String[] { "" + id });
		loeschenBestaetigen(anzahl > 0 ? getString(R.string.car_del_entries, name, anzahl) : getString(R.string.admin_list_del_confirm, name), id);
	}

	void loeschen(SQLiteDatabase db, long id) {
		// Photos are removed first because FotoTbl.entfernen finds them through the verlauf rows,
		// which must still exist at that point.
		FotoTbl.entfernen("car=?", new String[] { "" + id });
		loescheZeilen(db, "verlauf", "car=?", new String[] { "" + id });
		loescheZeilen(db, "cars", "_id=?", new String[] { "" + id });
		// When the deleted car was the selected one, the selection falls back to 0 and is saved.
		if (MyApp.selectedCarId == id) {
			MyApp.selectedCarId = 0;
			Helper.saveStdCar();
		}
	}

	private static String zahl(double d) {
		// Shows 0 as blank and whole numbers without a fraction: 12.0 shows as "12", 12.5 as
		// "12.5".
		return d == 0d ? "" : (d == Math.rint(d) ? "" + (long) d : "" + d);
	}

	private long datumOderNull(String s) {
		return s.length() == 0 ? 0 : datumMs(s);
	}
}
