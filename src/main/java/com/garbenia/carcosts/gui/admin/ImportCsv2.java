/*
 * Second step of the CSV import. It reads the file named in the intent and splits every non-blank
 * line into fields, then shows one column spinner per target field and a preview of the header
 * plus the first five rows. On start, each row becomes a verlauf entry for the given car and
 * category. Rows with no parseable date, or whose category column does not match, are skipped. The
 * entries are sorted by time and inserted with increasing sync stamps, and for fuel entries
 * consumption is booked after each insert.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.verlauf.TankenFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Zweiter Schritt des CSV-Imports (cat 0: Betankungen) */
public class ImportCsv2 extends Activity {

	/** die letzten drei von R.array.import2_felder */
	static final String[] STRECKE = {"autobahn", "landstrasse", "stadt"};
	/**
	 * Number of fields mapped when cat is not 0: the first six field names, up to and including
	 * the category column at index 5.
	 */
	static final int FELDER_ZAHLUNG = 6;
	/** Spalten einer Datei von Datei.exportVerlauf */
	static final int[] EXPORT_SPALTEN = {1, 8, 5, 6, 7, 3, 11, 12, 10, 9, 13, 14, 15};

	/**
	 * Decimal separator chosen in the first step; when it is ",", dots count as thousands
	 * separators (see zahl).
	 */
	String decSep;
	int car, cat;
	final List<String[]> zeilen = new ArrayList<>();
	Spinner[] spalteSp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_csv2);
		setTitle(R.string.import_title);
		Bundle extras = getIntent().getExtras();
		decSep = extras.getString("decSep");
		car = extras.getInt("car");
		cat = extras.getInt("cat");
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput(extras.getString("fileName")), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null)
				if (line.trim().length() > 0) zeilen.add(teile(line, extras.getChar("colSep")));
			br.close();
		} catch (Exception e) {
			Toast.makeText(this, R.string.import2_msg_readerror, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// When the first step marks a header, it is removed from the data rows.
		String[] kopf = extras.getBoolean("header") && !zeilen.isEmpty() ? zeilen.remove(0) : null;
		int spalten = kopf != null ? kopf.length : (zeilen.isEmpty() ? 0 : zeilen.get(0).length);
		// A file counts as app export format when its header has 16 columns and the second one is
		// named "timestamp" or "Zeit".
		boolean exportFormat = kopf != null && kopf.length == 16 && (kopf[1].equals("timestamp") || kopf[1].equals("Zeit"));

		// Entry 0 means "none", so spinner position p picks file column p - 1; position 3, for
		// example, picks column 2.
		String[] auswahl = new String[spalten + 1];
		auswahl[0] = getString(R.string.import2_none);
		for (int j = 0; j < spalten; j++)
			auswahl[j + 1] = getString(R.string.import2_column, j + 1,
					kopf != null ? kopf[j] : wert(zeilen.get(0), j));
		String[] felderNamen = getResources().getStringArray(R.array.import2_felder);
		TableLayout felderTl = findViewById(R.id.import2FelderTl);
		spalteSp = new Spinner[cat == 0 ? felderNamen.length : FELDER_ZAHLUNG];
		for (int i = 0; i < spalteSp.length; i++) {
			TableRow tr = new TableRow(this);
			TextView tv = new TextView(this);
			tv.setText(felderNamen[i]);
			tr.addView(tv);
			spalteSp[i] = new Spinner(this);
			spalteSp[i].setAdapter(AdminListe.adapter(this, auswahl));
			// Export files get the fixed EXPORT_SPALTEN mapping. Other files map field i to column
			// i, but only for the first five fields (i below FELDER_ZAHLUNG - 1) and only where
			// the file has that column.
			if (exportFormat)
				spalteSp[i].setSelection(EXPORT_SPALTEN[i] + 1);
			else if (i < spalten && i < FELDER_ZAHLUNG - 1)
				spalteSp[i].setSelection(i + 1);
			tr.addView(spalteSp[i]);
			felderTl.addView(tr);
		}

		TableLayout vorschauTl = findViewById(R.id.import2PreviewTl);
		List<String[]> vorschau = new ArrayList<>();
		if (kopf != null) vorschau.add(kopf);
		vorschau.addAll(zeilen.subList(0, Math.min(5, zeilen.size())));
		for (String[] z : vorschau) {
			TableRow tr = new TableRow(this);
			for (String s : z) {
				TextView tv = new TextView(this);
				tv.setPadding(0, 0, 16, 0);
				tv.setText(s);
				tr.addView(tv);
			}
			vorschauTl.addView(tr);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.importing, menu);
		menu.removeItem(R.id.menu_import_continue);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_import_cancel)
			finish();
		else if (item.getItemId() == R.id.menu_import_start)
			importieren();
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	private void importieren() {
		int[] spalte = new int[spalteSp.length];
		for (int i = 0; i < spalte.length; i++)
			spalte[i] = spalteSp[i].getSelectedItemPosition() - 1;
		// The date column is required; without it nothing is imported.
		if (spalte[0] < 0) {
			Toast.makeText(this, R.string.import2_msg_nodate, Toast.LENGTH_SHORT).show();
			return;
		}
		// For fuel imports the category filter compares against the localized fuel-stop name; for
		// other categories the text is replaced below by that category's name.
		String posten = getString(R.string.betankung);
		SQLiteDatabase db = DBZugriff.getDb();
		int stdSprit = 0;
		Cursor c = db.rawQuery(cat == 0 ? "select sprit from cars where _id=?" : "select name from posten where _id=?",
				new String[]{"" + (cat == 0 ? car : cat)});
		// For cat 0 the car's drive type gives the fallback fuel, the first entry of its
		// car_sprit_auswahl list.
		if (c.moveToFirst()) {
			if (cat == 0)
				stdSprit = Helper.car_sprit_auswahl[c.getInt(0)][0];
			else
				posten = c.getString(0);
		}
		c.close();
		String[] sprits = getResources().getStringArray(R.array.spritart_anzeige);

		List<ContentValues> eintraege = new ArrayList<>();
		int uebersprungen = 0;
		for (String[] z : zeilen) {
			long tsm = datum(wert(z, spalte[0]));
			// A row is skipped when its date cannot be parsed (datum gives -1), or when a category
			// column is mapped and its text does not match posten exactly.
			if (tsm < 0 || (spalte[5] >= 0 && !wert(z, spalte[5]).equals(posten))) {
				uebersprungen++;
				continue;
			}
			ContentValues v = new ContentValues();
			v.put("car", car);
			v.put("kat", cat);
			v.put("master_kat", 0);
			v.put("tsm", tsm);
			v.put("ts", Datum.getIntTimestampFromMs(tsm));
			v.put("kosten", zahl(wert(z, spalte[1])));
			v.put("tacho", zahl(wert(z, spalte[2])));
			v.put("entfernung0", zahl(wert(z, spalte[3])));
			v.put("notiz", wert(z, spalte[4]));
			if (cat == 0) {
				v.put("vol0", zahl(wert(z, spalte[6])));
				// A row counts as a partial fill only when the field is exactly "1".
				v.put("teilbetankung", wert(z, spalte[7]).equals("1") ? 1 : 0);
				// Fuel is matched by its displayed name; an unknown or empty name falls back to
				// stdSprit.
				int sprit = Arrays.asList(sprits).indexOf(wert(z, spalte[8]));
				v.put("sprit", sprit >= 0 ? sprit : stdSprit);
				v.put("tankstelle", tankstelle(db, wert(z, spalte[9])));
				// Route shares are parsed and truncated to int; unmapped shares keep the table
				// defaults.
				for (int i = 10; i < 13; i++)
					if (spalte[i] >= 0) v.put(STRECKE[i - 10], (int) zahl(wert(z, spalte[i])));
			}
			eintraege.add(v);
		}
		// für den Verbrauch in zeitlicher Folge
		Collections.sort(eintraege, (a, b) -> a.getAsLong("tsm").compareTo(b.getAsLong("tsm")));

		long jetzt = System.currentTimeMillis();
		for (int i = 0; i < eintraege.size(); i++) {
			ContentValues v = eintraege.get(i);
			// Adding i keeps the stamps distinct within one import: five entries get jetzt through
			// jetzt + 4.
			v.put("plh0", "" + (jetzt + i));
			v.put("plh1", "" + (jetzt + i));
			long id = db.insert("verlauf", null, v);
			// insert returns -1 on failure, so consumption is booked only for rows that were
			// stored; cat 0 entries always carry sprit.
			if (cat == 0 && id > 0)
				TankenFragment.verbrauchBuchen(id, v.getAsLong("tsm"), car, v.getAsDouble("tacho"), v.getAsInteger("sprit"));
		}

		IphoneExport.showMessage(this, getString(R.string.import2_msg_done, eintraege.size(), uebersprungen));
	}

	private static long tankstelle(SQLiteDatabase db, String name) {
		// An empty name or "-" means no station, id 0.
		if (name.length() == 0 || name.equals("-")) return 0;
		Cursor c = db.rawQuery("select _id from tankstellen where name=?", new String[]{name});
		long id = c.moveToFirst() ? c.getLong(0) : 0;
		c.close();
		if (id == 0) {
			ContentValues v = new ContentValues();
			v.put("name", name);
			// An unknown station name is created through schreiben, so it gets sync stamps like a
			// station entered by hand.
			id = AdminListe.schreiben("tankstellen", v, 0);
		}
		return id;
	}

	static String wert(String[] zeile, int spalte) {
		// A missing or out-of-range column gives "", which zahl turns into 0 and datum into -1.
		return (spalte >= 0 && spalte < zeile.length) ? zeile[spalte].trim() : "";
	}

	double zahl(String s) {
		s = s.replace(" ", "");
		// Removes spaces and then the thousands separator: with decSep "," the text "1.234,5"
		// becomes "1234,5" and then 1234.5; otherwise "1,234.5" becomes 1234.5.
		return AdminListe.wert(decSep.equals(",") ? s.replace(".", "") : s.replace(",", ""));
	}

	static long datum(String s) {
		// Formats are tried in order, longer ones with a time first, so a value with a time is not
		// taken by a date-only format.
		String[] formate = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", Datum.INT_DATE_FORMAT,
				Helper.getPrefDateFormat() + " " + Helper.getPrefTimeFormat(), Helper.getPrefDateFormat()};
		for (String f : formate) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = sdf.parse(s, pos);
			// Requiring the whole string to be consumed rejects trailing text that parse would
			// otherwise ignore, so the next format is tried.
			if (d != null && pos.getIndex() == s.length()) return d.getTime();
		}
		return -1;
	}

	/**
	 * Splits one CSV line. A double quote toggles quoted mode, a doubled quote inside quotes gives
	 * one quote, and a separator inside quotes stays text. With ';' the line a;"b;c";"x""y" gives
	 * a, b;c and x"y.
	 */
	static String[] teile(String line, char sep) {
		List<String> felder = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quote = false;
		for (int i = 0; i < line.length(); i++) {
			char ch = line.charAt(i);
			if (ch == '"') {
				if (quote && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					sb.append('"');
					i++;
				} else quote = !quote;
			} else if (ch == sep && !quote) {
				felder.add(sb.toString());
				sb.setLength(0);
			} else sb.append(ch);
		}
		// The last field is added after the loop, so "a;" gives two fields and an empty line gives
		// one empty field.
		felder.add(sb.toString());
		return felder.toArray(new String[0]);
	}
}
