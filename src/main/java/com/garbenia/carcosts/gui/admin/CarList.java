package com.garbenia.carcosts.gui.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** Autos anlegen, bearbeiten, löschen (Tabelle cars) */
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
				setText(form, R.id.carKaufdatumEdt, c.getLong(6) > 0 ? Datum.getDatestampFromMs(c.getLong(6)) : "");
				setText(form, R.id.carKaufpreisEdt, zahl(c.getDouble(7)));
				setText(form, R.id.carVerkaufdatumEdt, c.getLong(8) > 0 ? Datum.getDatestampFromMs(c.getLong(8)) : "");
				setText(form, R.id.carVerkaufpreisEdt, zahl(c.getDouble(9)));
			}
			c.close();
		}
		dialogZeigen(R.string.admin_cars, form, id, name);
	}

	/** Speichert das Formular; false (mit Hinweis) bei fehlendem Namen oder falschem Datum */
	boolean speichern(long id, View form) {
		String name = getText(form, R.id.carNameEdt);
		if (nameFehlt(name))
			return false;
		long kaufMs, verkaufMs;
		try {
			kaufMs = datumMs(getText(form, R.id.carKaufdatumEdt));
			verkaufMs = datumMs(getText(form, R.id.carVerkaufdatumEdt));
		} catch (ParseException e) {
			Toast.makeText(this, getString(R.string.admin_list_date_invalid, e.getMessage(), Helper.getPrefDateFormat()), Toast.LENGTH_LONG).show();
			return false;
		}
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
		id = schreiben("cars", val, id);
		// Erste Betankungen an Kaufdaten anpassen (wie Sync bei geänderten Autos)
		if (voll == 1) {
			Verbrauch.setNextFuelStop(kaufMs, (int) id, tacho);
			for (int spritone : Helper.car_sprit_auswahl[sprit])
				Verbrauch.setNextVollBetankung(kaufMs, (int) id, spritone);
		}
		for (int spritone : Helper.car_sprit_auswahl[sprit])
			Verbrauch.setFirstBetankung(id, voll, tacho, spritone);
		return true;
	}

	void loeschenFragen(long id, String name) {
		int anzahl = anzahl("select count(*) from verlauf where car=" + id);
		loeschenBestaetigen(anzahl > 0 ? getString(R.string.car_del_entries, name, anzahl) : getString(R.string.admin_list_del_confirm, name), id);
	}

	void loeschen(SQLiteDatabase db, long id) {
		loescheZeilen(db, "verlauf", "car=?", new String[] { "" + id });
		loescheZeilen(db, "cars", "_id=?", new String[] { "" + id });
		if (MyApp.selectedCarId == id) {
			MyApp.selectedCarId = 0;
			Helper.saveStdCar();
		}
	}

	/**
	 * Löscht die Zeilen von table, die where trifft, und trägt jede mit ihrem plh0 in deleted ein,
	 * damit Sync sie nicht aus der Dropbox-Kopie zurückholt.
	 */
	public static void loescheZeilen(SQLiteDatabase db, String table, String where, String[] args) {
		Cursor c = db.query(table, new String[] { "plh0" }, where, args, null, null, null);
		while (c.moveToNext()) {
			String plh0 = c.getString(0);
			if (plh0 != null && plh0.length() > 0) {
				ContentValues val = new ContentValues();
				val.put("table_name", table);
				val.put("creation_ts", Long.valueOf(plh0));
				db.insert("deleted", null, val);
			}
		}
		c.close();
		db.delete(table, where, args);
	}

	static void setText(View form, int resId, String text) {
		((EditText) form.findViewById(resId)).setText(text);
	}

	static String getText(View form, int resId) {
		return ((EditText) form.findViewById(resId)).getText().toString().trim();
	}

	/** Zahl aus dem Formular; Komma wie Punkt, leer = 0 */
	private static double wert(String s) {
		try {
			return s.length() == 0 ? 0d : Double.valueOf(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0d;
		}
	}

	private static String zahl(double d) {
		return d == 0d ? "" : (d == Math.rint(d) ? "" + (long) d : "" + d);
	}

	/** Datum im eingestellten Format in ms; leer = 0 */
	private static long datumMs(String s) throws ParseException {
		if (s.length() == 0)
			return 0;
		SimpleDateFormat sdf = new SimpleDateFormat(Helper.getPrefDateFormat());
		sdf.setLenient(false);
		try {
			return sdf.parse(s).getTime();
		} catch (ParseException e) {
			throw new ParseException(s, 0);
		}
	}
}
