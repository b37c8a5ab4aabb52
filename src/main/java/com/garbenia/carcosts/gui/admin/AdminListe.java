package com.garbenia.carcosts.gui.admin;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.BasisActivity;

import java.util.ArrayList;

/** Gemeinsames der Verwaltungslisten: Liste (Klick bearbeitet, langer Klick löscht), Bearbeiten-Dialog, Löschen */
public abstract class AdminListe extends BasisActivity {

	ListView lv;
	ArrayList<Long> ids = new ArrayList<Long>();
	ArrayList<String> namen = new ArrayList<String>();

	/** Titel der Liste und ihres Dialogs */
	abstract int titel();

	/** Füllt ids und namen und gibt die angezeigten Zeilen */
	abstract ArrayList<String> zeilen();

	abstract void bearbeiten(long id, String name);

	/** Speichert das Formular; false (mit Hinweis), wenn etwas fehlt */
	abstract boolean speichern(long id, View form);

	abstract void loeschenFragen(long id, String name);

	/** Löscht Zeile id (bei offener db) */
	abstract void loeschen(SQLiteDatabase db, long id);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_liste);
		setTitle(getString(titel()));
		lv = (ListView) findViewById(R.id.adminListLv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				bearbeiten(ids.get(pos), namen.get(pos));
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

	void laden() {
		ids.clear();
		namen.clear();
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, zeilen()));
	}

	public void neuClicked(View v) {
		bearbeiten(0, "");
	}

	/** Zeigt form; Speichern schließt erst, wenn speichern gelingt; Löschen nur bei id > 0 */
	void dialogZeigen(int titelId, final View form, final long id, final String name) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getString(titelId)).setView(form)
				.setPositiveButton(getString(R.string.admin_list_save), null).setNegativeButton(getString(R.string.admin_list_cancel), null);
		if (id > 0)
			adb.setNeutralButton(getString(R.string.admin_list_delete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					loeschenFragen(id, name);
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

	/** Leerer Name: Hinweis und true */
	boolean nameFehlt(String name) {
		if (name.length() == 0)
			Toast.makeText(this, getString(R.string.admin_list_name_missing), Toast.LENGTH_LONG).show();
		return name.length() == 0;
	}

	/** Ändert Zeile id von table oder legt (id 0) eine neue an, mit den Zeitstempeln plh1 (und plh0); gibt ihre id */
	public static long schreiben(String table, ContentValues val, long id) {
		String jetzt = "" + System.currentTimeMillis();
		val.put("plh1", jetzt);
		SQLiteDatabase db = new Datenbank(MyApp.getAppCtx()).getWritableDatabase();
		try {
			if (id > 0) {
				db.update(table, val, "_id=?", new String[] { "" + id });
			} else {
				val.put("plh0", jetzt);
				id = db.insert(table, null, val);
			}
		} finally {
			db.close();
		}
		return id;
	}

	/** Anzahl, die die count-Abfrage sql liefert */
	static int anzahl(String sql) {
		Cursor c = DBZugriff.getCursorRaw(sql);
		int anzahl = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		return anzahl;
	}

	/** Löschen nur, wenn kein Eintrag den Datensatz benutzt; sonst Hinweis */
	void loeschenWennFrei(int anzahl, long id, String name) {
		if (anzahl > 0)
			Helper.showMessageDialog(this, getString(R.string.admin_list_in_use, name, anzahl));
		else
			loeschenBestaetigen(getString(R.string.admin_list_del_confirm, name), id);
	}

	/** Fragt mit msg nach und löscht dann mit loeschen(db, id) */
	void loeschenBestaetigen(String msg, final long id) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.admin_list_delete)).setMessage(msg)
				.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = new Datenbank(AdminListe.this).getWritableDatabase();
						try {
							loeschen(db, id);
						} finally {
							db.close();
						}
						laden();
					}
				}).setNegativeButton(getString(R.string.dialog_nein), null).show();
	}
}
