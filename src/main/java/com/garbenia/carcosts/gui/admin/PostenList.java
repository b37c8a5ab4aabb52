/*
 * Admin list of cost items stored in the posten table, built on AdminListe. zeilen fills the
 * inherited ids and namen lists and returns display lines labelled with the master category.
 * bearbeiten fills the edit form from the database for an existing id and hands it to
 * dialogZeigen, and speichern writes the form back. Spinner positions are zero-based while
 * master_kat is stored one-based.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.Arrays;

public class PostenList extends AdminListe {

	int titel() {
		return R.string.admin_posten;
	}

	ArrayList<String> zeilen() {
		ArrayList<String> zeilen = new ArrayList<String>();
		String[] kats = getResources().getStringArray(R.array.master_kat_anzeige);
		// Sorted by master category, then name; ids, namen and the returned lines are appended
		// together, so one index refers to the same item in all three.
		Cursor c = DBZugriff.getCursor("posten", false, new String[] { "_id", "name", "master_kat" }, null, "master_kat,name", null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			namen.add(c.getString(1));
			int mk = c.getInt(2);
			// master_kat indexes master_kat_anzeige from 1: a value of 2 shows kats[1]; 0 or a
			// value beyond the array shows "?".
			zeilen.add((mk >= 1 && mk <= kats.length ? kats[mk - 1] : "?") + ": " + c.getString(1));
		}
		c.close();
		return zeilen;
	}

	void bearbeiten(long id, String name) {
		View form = getLayoutInflater().inflate(R.layout.posten_edit, null);
		String[] whWerte = getResources().getStringArray(R.array.posten_wh_werte);
		// Only an id above 0 is loaded; otherwise the form opens empty for a new item.
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("posten", false, new String[] { "name", "master_kat", "wh", "wh_aktiv", "einmal_zahlung", "tacho_erf" },
					"_id=" + id, null, null);
			if (c.moveToFirst()) {
				setText(form, R.id.postenNameEdt, c.getString(0));
				((Spinner) form.findViewById(R.id.postenMasterKatSp)).setSelection(Math.max(0, c.getInt(1) - 1));
				((Spinner) form.findViewById(R.id.postenWhSp)).setSelection(Math.max(0, Arrays.asList(whWerte).indexOf(c.getString(2))));
				((CheckBox) form.findViewById(R.id.postenWhAktivCb)).setChecked(c.getInt(3) == 1);
				((CheckBox) form.findViewById(R.id.postenEinmalCb)).setChecked(c.getInt(4) == 1);
				((CheckBox) form.findViewById(R.id.postenTachoErfCb)).setChecked(c.getInt(5) == 1);
			}
			c.close();
		}
		dialogZeigen(R.string.admin_posten, form, id, name);
	}

	boolean speichern(long id, View form) {
		String name = getText(form, R.id.postenNameEdt);
		if (nameFehlt(name))
			return false;
		String[] whWerte = getResources().getStringArray(R.array.posten_wh_werte);
		int masterKat = ((Spinner) form.findViewById(R.id.postenMasterKatSp)).getSelectedItemPosition() + 1;
		ContentValues val = new ContentValues();
		val.put("name", name);
		val.put("master_kat", masterKat);
		// The wh spinner position picks the stored string from posten_wh_werte, the reverse of the
		// lookup in bearbeiten.
		val.put("wh", whWerte[((Spinner) form.findViewById(R.id.postenWhSp)).getSelectedItemPosition()]);
		val.put("wh_aktiv", ((CheckBox) form.findViewById(R.id.postenWhAktivCb)).isChecked() ? 1 : 0);
		val.put("einmal_zahlung", ((CheckBox) form.findViewById(R.id.postenEinmalCb)).isChecked() ? 1 : 0);
		val.put("tacho_erf", ((CheckBox) form.findViewById(R.id.postenTachoErfCb)).isChecked() ? 1 : 0);
		schreiben("posten", val, id);
		if (id > 0) {
			// Einträge des Postens folgen seiner Kategorie
			ContentValues mk = new ContentValues();
			mk.put("master_kat", masterKat);
			mk.put("plh1", val.getAsString("plh1"));
			// Only entries whose kat is this item's id are changed, entries with master_kat 0 are
			// left alone, and entries already in the new category are skipped; e.g. moving item 7
			// from category 2 to 3 rewrites its entries from 2 to 3.
			DBZugriff.getDb().update("verlauf", mk, "kat=? and master_kat>0 and master_kat<>?", new String[] { "" + id, "" + masterKat });
		}
		return true;
	}

	void loeschenFragen(long id, String name) {
		// The query counts history entries that use this item as their kat.
		loeschenWennFrei("select count(*) from verlauf where kat=?", id, name);
	}

	void loeschen(SQLiteDatabase db, long id) {
		loescheZeilen(db, "posten", "_id=?", new String[] { "" + id });
	}
}
