package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.util.ArrayList;

/** Tankstellen anlegen, umbenennen, löschen (Tabelle tankstellen) */
public class TankstellenListe extends Activity {

	private ListView lv;
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ArrayList<String> namen = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_liste);
		setTitle(getString(R.string.admin_tankstellen));
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	private void laden() {
		ids.clear();
		namen.clear();
		Cursor c = DBZugriff.getCursor("tankstellen", false, new String[] { "_id", "name" }, null, "name", null);
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			namen.add(c.getString(1));
		}
		c.close();
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(namen)));
	}

	public void neuClicked(View v) {
		bearbeiten(0, "");
	}

	private void bearbeiten(final long id, final String name) {
		final EditText edt = new EditText(this);
		edt.setInputType(InputType.TYPE_CLASS_TEXT);
		edt.setText(name);
		AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle(getString(R.string.tankstelle_name)).setView(edt)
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
						String neu = edt.getText().toString().trim();
						if (neu.length() == 0) {
							Toast.makeText(TankstellenListe.this, getString(R.string.admin_list_name_missing), Toast.LENGTH_LONG).show();
							return;
						}
						long jetzt = System.currentTimeMillis();
						ContentValues val = new ContentValues();
						val.put("name", neu);
						val.put("plh1", "" + jetzt);
						SQLiteDatabase db = new Datenbank(TankstellenListe.this).getWritableDatabase();
						try {
							if (id > 0) {
								db.update("tankstellen", val, "_id=?", new String[] { "" + id });
							} else {
								val.put("plh0", "" + jetzt);
								db.insert("tankstellen", null, val);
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

	/** Eine Tankstelle, bei der getankt wurde, wird nicht gelöscht */
	private void loeschenFragen(final long id, String name) {
		Cursor c = DBZugriff.getCursorRaw("select count(*) from verlauf where kat=0 and tankstelle=" + id);
		int anzahl = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		if (anzahl > 0) {
			Helper.showMessageDialog(this, getString(R.string.admin_list_in_use, name, anzahl));
			return;
		}
		new AlertDialog.Builder(this).setTitle(getString(R.string.admin_list_delete)).setMessage(getString(R.string.admin_list_del_confirm, name))
				.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = new Datenbank(TankstellenListe.this).getWritableDatabase();
						try {
							CarList.loescheZeilen(db, "tankstellen", "_id=?", new String[] { "" + id });
						} finally {
							db.close();
						}
						laden();
					}
				}).setNegativeButton(getString(R.string.dialog_nein), null).show();
	}
}
