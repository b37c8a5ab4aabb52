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
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.util.ArrayList;
import java.util.Arrays;

/** Kostenposten anlegen, bearbeiten, löschen (Tabelle posten), nach Master-Kategorie sortiert */
public class PostenList extends Activity {

	private ListView lv;
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ArrayList<String> namen = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_liste);
		setTitle(getString(R.string.admin_posten));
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
		String[] kats = getResources().getStringArray(R.array.master_kat_anzeige);
		Cursor c = DBZugriff.getCursor("posten", false, new String[] { "_id", "name", "master_kat" }, null, "master_kat,name", null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			namen.add(c.getString(1));
			int mk = c.getInt(2);
			zeilen.add((mk >= 1 && mk <= kats.length ? kats[mk - 1] : "?") + ": " + c.getString(1));
		}
		c.close();
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, zeilen));
	}

	public void neuClicked(View v) {
		bearbeiten(0);
	}

	private void bearbeiten(final long id) {
		final View form = getLayoutInflater().inflate(R.layout.posten_edit, null);
		final String[] whWerte = getResources().getStringArray(R.array.posten_wh_werte);
		String name = "";
		if (id > 0) {
			Cursor c = DBZugriff.getCursor("posten", false, new String[] { "name", "master_kat", "wh", "wh_aktiv", "einmal_zahlung", "tacho_erf" },
					"_id=" + id, null, null);
			if (c.moveToFirst()) {
				name = c.getString(0);
				CarList.setText(form, R.id.postenNameEdt, name);
				((Spinner) form.findViewById(R.id.postenMasterKatSp)).setSelection(Math.max(0, c.getInt(1) - 1));
				((Spinner) form.findViewById(R.id.postenWhSp)).setSelection(Math.max(0, Arrays.asList(whWerte).indexOf(c.getString(2))));
				((CheckBox) form.findViewById(R.id.postenWhAktivCb)).setChecked(c.getInt(3) == 1);
				((CheckBox) form.findViewById(R.id.postenEinmalCb)).setChecked(c.getInt(4) == 1);
				((CheckBox) form.findViewById(R.id.postenTachoErfCb)).setChecked(c.getInt(5) == 1);
			}
			c.close();
		}
		final String altName = name;
		AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getString(R.string.admin_posten)).setView(form)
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
						String name = CarList.getText(form, R.id.postenNameEdt);
						if (name.length() == 0) {
							Toast.makeText(PostenList.this, getString(R.string.admin_list_name_missing), Toast.LENGTH_LONG).show();
							return;
						}
						int masterKat = ((Spinner) form.findViewById(R.id.postenMasterKatSp)).getSelectedItemPosition() + 1;
						long jetzt = System.currentTimeMillis();
						ContentValues val = new ContentValues();
						val.put("name", name);
						val.put("master_kat", masterKat);
						val.put("wh", whWerte[((Spinner) form.findViewById(R.id.postenWhSp)).getSelectedItemPosition()]);
						val.put("wh_aktiv", ((CheckBox) form.findViewById(R.id.postenWhAktivCb)).isChecked() ? 1 : 0);
						val.put("einmal_zahlung", ((CheckBox) form.findViewById(R.id.postenEinmalCb)).isChecked() ? 1 : 0);
						val.put("tacho_erf", ((CheckBox) form.findViewById(R.id.postenTachoErfCb)).isChecked() ? 1 : 0);
						val.put("plh1", "" + jetzt);
						SQLiteDatabase db = new Datenbank(PostenList.this).getWritableDatabase();
						try {
							if (id > 0) {
								db.update("posten", val, "_id=?", new String[] { "" + id });
								// Einträge des Postens folgen seiner Kategorie
								ContentValues mk = new ContentValues();
								mk.put("master_kat", masterKat);
								mk.put("plh1", "" + jetzt);
								db.update("verlauf", mk, "kat=? and master_kat>0 and master_kat<>?", new String[] { "" + id, "" + masterKat });
							} else {
								val.put("plh0", "" + jetzt);
								db.insert("posten", null, val);
							}
						} finally {
							db.close();
						}
						dlg.dismiss();
						laden();
					}
				});
			}
		});
		dlg.show();
	}

	/** Ein Posten mit Einträgen wird nicht gelöscht */
	private void loeschenFragen(final long id, String name) {
		Cursor c = DBZugriff.getCursorRaw("select count(*) from verlauf where master_kat>0 and kat=" + id);
		int anzahl = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		if (anzahl > 0) {
			Helper.showMessageDialog(this, getString(R.string.admin_list_in_use, name, anzahl));
			return;
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.admin_list_delete)).setMessage(getString(R.string.admin_list_del_confirm, name))
				.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = new Datenbank(PostenList.this).getWritableDatabase();
						try {
							CarList.loescheZeilen(db, "posten", "_id=?", new String[] { "" + id });
						} finally {
							db.close();
						}
						laden();
					}
				}).setNegativeButton(getString(R.string.dialog_nein), null).show();
	}
}
