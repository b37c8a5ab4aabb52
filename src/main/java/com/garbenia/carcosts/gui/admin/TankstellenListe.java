/*
 * Admin list of fuel stations: names are listed alphabetically, edited in a single text field and
 * saved trimmed, and a station is offered for deletion through a count of refuel entries that
 * reference it.
 */
package com.garbenia.carcosts.gui.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;

public class TankstellenListe extends AdminListe {

	int titel() {
		return R.string.admin_tankstellen;
	}

	ArrayList<String> zeilen() {
		Cursor c = DBZugriff.getCursor("tankstellen", false, new String[] { "_id", "name" }, null, "name", null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			namen.add(c.getString(1));
		}
		c.close();
		// A copy is returned, so the displayed lines and namen are separate lists.
		return new ArrayList<String>(namen);
	}

	void bearbeiten(long id, String name) {
		EditText edt = new EditText(this);
		edt.setInputType(InputType.TYPE_CLASS_TEXT);
		edt.setText(name);
		dialogZeigen(R.string.tankstelle_name, edt, id, name);
	}

	boolean speichern(long id, View form) {
		String neu = ((EditText) form).getText().toString().trim();
		if (nameFehlt(neu))
			return false;
		ContentValues val = new ContentValues();
		val.put("name", neu);
		schreiben("tankstellen", val, id);
		return true;
	}

	void loeschenFragen(long id, String name) {
		// kat=0 limits the count to refuel entries.
		loeschenWennFrei("select count(*) from verlauf where kat=0 and tankstelle=?", id, name);
	}

	void loeschen(SQLiteDatabase db, long id) {
		loescheZeilen(db, "tankstellen", "_id=?", new String[] { "" + id });
	}
}
