package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.Reminder;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/** Erinnerungen (Tabelle reminders) mit je einem Zeit-Alarm (Tabelle alarms) */
public class ReminderList extends Activity {

	private ListView lv;
	private ArrayList<Long> ids = new ArrayList<Long>();
	private ArrayList<String> zeilen = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.admin_liste);
		setTitle(getString(R.string.admin_reminders));
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		lv = (ListView) findViewById(R.id.adminListLv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				loeschenFragen(ids.get(pos), zeilen.get(pos));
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
		zeilen.clear();
		Cursor c = DBZugriff.getCursorRaw("select r._id,r.name,a.tsm from reminders r left join alarms a on a.reminder_id=r._id and a.type='time' order by a.tsm");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			zeilen.add((c.getLong(2) > 0 ? Datum.getDatestampFromMs(c.getLong(2)) + ": " : "") + c.getString(1));
		}
		c.close();
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>(zeilen)));
	}

	public void neuClicked(View v) {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText textEdt = new EditText(this);
		textEdt.setHint(getString(R.string.reminder_text));
		textEdt.setInputType(InputType.TYPE_CLASS_TEXT);
		form.addView(textEdt);
		final EditText datumEdt = new EditText(this);
		datumEdt.setHint(getString(R.string.reminder_date, Helper.getPrefDateFormat()));
		datumEdt.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		form.addView(datumEdt);
		final AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(R.string.admin_reminders)).setView(form)
				.setPositiveButton(getString(R.string.admin_list_save), null).setNegativeButton(getString(R.string.admin_list_cancel), null).create();
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (speichern(textEdt.getText().toString().trim(), datumEdt.getText().toString().trim())) {
							dlg.dismiss();
							laden();
						}
					}
				});
			}
		});
		dlg.show();
	}

	/** Legt Erinnerung und Alarm (am Datum um 9 Uhr) an und setzt die Alarme neu */
	private boolean speichern(String text, String datum) {
		if (text.length() == 0) {
			Toast.makeText(this, getString(R.string.admin_list_name_missing), Toast.LENGTH_LONG).show();
			return false;
		}
		Calendar cal = Calendar.getInstance();
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(Helper.getPrefDateFormat());
			sdf.setLenient(false);
			cal.setTime(sdf.parse(datum));
		} catch (ParseException e) {
			Toast.makeText(this, getString(R.string.admin_list_date_invalid, datum, Helper.getPrefDateFormat()), Toast.LENGTH_LONG).show();
			return false;
		}
		cal.set(Calendar.HOUR_OF_DAY, 9);
		if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
			Toast.makeText(this, getString(R.string.reminder_past), Toast.LENGTH_LONG).show();
			return false;
		}
		String jetzt = "" + System.currentTimeMillis();
		SQLiteDatabase db = new Datenbank(this).getWritableDatabase();
		try {
			ContentValues val = new ContentValues();
			val.put("name", text);
			val.put("plh0", jetzt);
			val.put("plh1", jetzt);
			long reminderId = db.insert("reminders", null, val);
			val = new ContentValues();
			val.put("reminder_id", reminderId);
			val.put("type", "time");
			val.put("tsm", cal.getTimeInMillis());
			val.put("plh0", jetzt);
			val.put("plh1", jetzt);
			db.insert("alarms", null, val);
		} finally {
			db.close();
		}
		Reminder.setAlarmsFromDB();
		return true;
	}

	private void loeschenFragen(final long id, String zeile) {
		new AlertDialog.Builder(this).setTitle(getString(R.string.admin_list_delete)).setMessage(getString(R.string.admin_list_del_confirm, zeile))
				.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
						SQLiteDatabase db = new Datenbank(ReminderList.this).getWritableDatabase();
						try {
							Cursor c = db.rawQuery("select _id from alarms where reminder_id=?", new String[] { "" + id });
							while (c.moveToNext())
								am.cancel(Reminder.getAlarmPendingIntent(c.getLong(0)));
							c.close();
							CarList.loescheZeilen(db, "alarms", "reminder_id=?", new String[] { "" + id });
							CarList.loescheZeilen(db, "reminders", "_id=?", new String[] { "" + id });
						} finally {
							db.close();
						}
						laden();
					}
				}).setNegativeButton(getString(R.string.dialog_nein), null).show();
	}
}
