/*
 * Base screen for simple admin lists. Subclasses supply the title, the rows, the edit form, saving
 * and deletion, and this class connects them to a ListView and dialogs. A tap opens the editor, a
 * long tap or the dialog's delete button asks before deleting, and "new" opens the editor with id
 * 0. The static helpers schreiben and loescheZeilen keep the plh0/plh1 stamps and the deleted
 * table up to date; subclasses and the CSV import call them.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.common.BasisActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class AdminListe extends BasisActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	ListView lv;
	/**
	 * Kept in step with namen and the adapter rows, so list position i means ids.get(i) and
	 * namen.get(i).
	 */
	ArrayList<Long> ids = new ArrayList<Long>();
	ArrayList<String> namen = new ArrayList<String>();

	abstract int titel();

	/** füllt ids und namen */
	abstract ArrayList<String> zeilen();

	abstract void bearbeiten(long id, String name);

	abstract boolean speichern(long id, View form);

	abstract void loeschen(SQLiteDatabase db, long id);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_liste);
		setTitle(titel());
		lv = findViewById(R.id.adminListLv);
		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
		laden();
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		bearbeiten(ids.get(pos), namen.get(pos));
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
		loeschenFragen(ids.get(pos), namen.get(pos));
		return true;
	}

	void laden() {
		// Must clear here because zeilen appends to ids and namen; without this a reload would
		// shift positions against the shown rows.
		ids.clear();
		namen.clear();
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, zeilen()));
	}

	public void neuClicked(View v) {
		bearbeiten(0, "");
	}

	void dialogZeigen(int titelId, final View form, final long id, final String name) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(titelId).setView(form)
				.setPositiveButton(R.string.admin_list_save, null).setNegativeButton(R.string.admin_list_cancel, null);
		// Delete is offered only for an existing row, since id 0 stands for a new entry.
		if (id > 0)
			adb.setNeutralButton(R.string.admin_list_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					loeschenFragen(id, name);
				}
			});
		// Speichern schließt erst, wenn speichern gelingt
		final AlertDialog dlg = adb.show();
		// The listener is set after show() because getButton has no button before the dialog
		// exists. Replacing the builder's null listener stops the automatic dismiss, so a failed
		// save keeps the form open.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (speichern(id, form)) {
					dlg.dismiss();
					laden();
				}
			}
		});
	}

	boolean nameFehlt(String name) {
		if (name.length() == 0)
			Toast.makeText(this, R.string.admin_list_name_missing, Toast.LENGTH_LONG).show();
		return name.length() == 0;
	}

	/** -1 bei falschem Datum */
	long datumMs(String s) {
		// Strict parsing rejects out-of-range parts such as month 13 instead of rolling them into
		// the next year.
		SimpleDateFormat sdf = new SimpleDateFormat(Helper.getPrefDateFormat());
		sdf.setLenient(false);
		try {
			return sdf.parse(s).getTime();
		} catch (ParseException e) {
			Toast.makeText(this, getString(R.string.admin_list_date_invalid, s, Helper.getPrefDateFormat()), Toast.LENGTH_LONG).show();
			return -1;
		}
	}

	static void setText(View form, int resId, String text) {
		((EditText) form.findViewById(resId)).setText(text);
	}

	static String getText(View form, int resId) {
		return ((EditText) form.findViewById(resId)).getText().toString().trim();
	}

	/**
	 * Accepts a decimal comma: "12,5" becomes 12.5. Text that cannot be parsed, empty text
	 * included, gives 0.
	 */
	public static double wert(String s) {
		try {
			return Double.parseDouble(s.replace(',', '.'));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static ArrayAdapter<String> adapter(Context ctx, String[] werte) {
		ArrayAdapter<String> a = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, werte);
		a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return a;
	}

	/** Ändert Zeile id oder legt (id 0) sie an; gibt die id */
	public static long schreiben(String table, ContentValues val, long id) {
		// One timestamp serves both stamps on insert, so a new row has plh0 equal to plh1; an
		// update refreshes only plh1.
		String jetzt = "" + System.currentTimeMillis();
		val.put("plh1", jetzt);
		SQLiteDatabase db = DBZugriff.getDb();
		if (id > 0)
			db.update(table, val, "_id=?", new String[] { "" + id });
		else {
			val.put("plh0", jetzt);
			// SQLiteDatabase.insert returns -1 on failure, and that value is then returned as the
			// id.
			id = db.insert(table, null, val);
		}
		return id;
	}

	/** Löscht und trägt für Sync in deleted ein */
	public static void loescheZeilen(SQLiteDatabase db, String table, String where, String[] args) {
		// Reads plh0 of each row before the delete, so deleted gets one entry per row that has a
		// non-empty creation stamp. Rows without a stamp are deleted with no record.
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

	void loeschenWennFrei(String anzahlSql, long id, String name) {
		// anzahlSql needs exactly one placeholder, filled with the id; the first column of its
		// first row is read as the usage count.
		int anzahl = (int) DBZugriff.getWert(anzahlSql, new String[] { "" + id });
		if (anzahl > 0)
			Helper.showMessageDialog(this, getString(R.string.admin_list_in_use, name, anzahl));
		else
			loeschenBestaetigen(getString(R.string.admin_list_del_confirm, name), id);
	}

	/**
	 * The base version asks with no usage check; subclasses can override it or call
	 * loeschenWennFrei instead.
	 */
	void loeschenFragen(long id, String name) {
		loeschenBestaetigen(getString(R.string.admin_list_del_confirm, name), id);
	}

	void loeschenBestaetigen(String msg, final long id) {
		new AlertDialog.Builder(this).setTitle(R.string.admin_list_delete).setMessage(msg)
				.setPositiveButton(R.string.dialog_ja, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Deletes through the subclass, then reloads so that the rows and ids
						// match the database again.
						loeschen(DBZugriff.getDb(), id);
						laden();
					}
				}).setNegativeButton(R.string.dialog_nein, null).show();
	}
}
