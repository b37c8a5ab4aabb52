package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Verbrauch;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/** Autos anlegen, bearbeiten, löschen (Tabelle cars) */
public class CarList extends Activity {

	private ListView lv;
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ArrayList<String> namen = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_liste);
		setTitle(getString(R.string.admin_cars));
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		lv = (ListView) findViewById(R.id.adminListLv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				bearbeiten(ids.get(pos));
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
				loeschenFragen(ids.get(pos), namen.get(pos));
				return true;
			}
		});
		laden();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	private void laden() {
		ids.clear();
		namen.clear();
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
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, zeilen));
	}

	public void neuClicked(View v) {
		bearbeiten(0);
	}

	private void bearbeiten(final long id) {
		final View form = getLayoutInflater().inflate(R.layout.car_edit, null);
		String format = Helper.getPrefDateFormat();
		((TextView) form.findViewById(R.id.carKaufdatumTv)).setText(getString(R.string.car_kaufdatum, format));
		((TextView) form.findViewById(R.id.carVerkaufdatumTv)).setText(getString(R.string.car_verkaufdatum, format));
		String name = "";
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("cars", false, new String[] { "carname", "sprit", "tankinhalt", "lpg_tankinhalt", "tacho_anfang",
					"vollgetankt", "kaufdatum_ms", "kaufpreis", "spritsub", "neuwert" }, "_id=" + id, null, null);
			if (c.moveToFirst()) {
				name = c.getString(0);
				setText(form, R.id.carNameEdt, name);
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
		final String altName = name;
		AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getString(R.string.admin_cars)).setView(form)
				.setPositiveButton(getString(R.string.admin_list_save), null).setNegativeButton(getString(R.string.admin_list_cancel), null);
		if (id > 0)
			adb.setNeutralButton(getString(R.string.admin_list_delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					loeschenFragen(id, altName);
				}
			});
		final AlertDialog dlg = adb.create();
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (speichern(id, form)) {
							dlg.dismiss();
							laden();
						}
					}
				});
			}
		});
		dlg.show();
	}

	/** Speichert das Formular; false (mit Hinweis) bei fehlendem Namen oder falschem Datum */
	private boolean speichern(long id, View form) {
		String name = getText(form, R.id.carNameEdt);
		if (name.length() == 0) {
			Toast.makeText(this, getString(R.string.admin_list_name_missing), Toast.LENGTH_LONG).show();
			return false;
		}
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
		long jetzt = System.currentTimeMillis();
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
		val.put("plh1", "" + jetzt);
		SQLiteDatabase db = new Datenbank(this).getWritableDatabase();
		try {
			if (id > 0) {
				db.update("cars", val, "_id=?", new String[] { "" + id });
			} else {
				val.put("plh0", "" + jetzt);
				id = db.insert("cars", null, val);
			}
		} finally {
			db.close();
		}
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

	private void loeschenFragen(final long id, String name) {
		Cursor c = DBZugriff.getCursorRaw("select count(*) from verlauf where car=" + id);
		int anzahl = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		String msg = anzahl > 0 ? getString(R.string.car_del_entries, name, anzahl) : getString(R.string.admin_list_del_confirm, name);
		new AlertDialog.Builder(this).setTitle(getString(R.string.admin_list_delete)).setMessage(msg)
				.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = new Datenbank(CarList.this).getWritableDatabase();
						try {
							loescheZeilen(db, "verlauf", "car=?", new String[] { "" + id });
							loescheZeilen(db, "cars", "_id=?", new String[] { "" + id });
						} finally {
							db.close();
						}
						if (MyApp.selectedCarId == id) {
							MyApp.selectedCarId = 0;
							Helper.saveStdCar();
						}
						laden();
					}
				}).setNegativeButton(getString(R.string.dialog_nein), null).show();
	}

	/**
	 * Löscht die Zeilen von table, die where trifft, und trägt jede mit ihrem plh0 in deleted ein,
	 * damit Sync sie nicht aus der Dropbox-Kopie zurückholt.
	 */
	static void loescheZeilen(SQLiteDatabase db, String table, String where, String[] args) {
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
