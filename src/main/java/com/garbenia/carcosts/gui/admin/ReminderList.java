/*
 * Admin list of reminders, each stored as a reminders row plus a linked alarms row of type time.
 * New reminders are entered in a form built in code with a text field and a date field; saving
 * schedules the alarm for 9 o'clock on that date and then re-reads all alarms via
 * Reminder.setAlarmsFromDB. There is no edit form: selecting a row leads straight to the delete
 * question, and deleting cancels the scheduled system alarms before removing the rows.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datum;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.Reminder;
import com.garbenia.carcosts.db.DBZugriff;

import java.util.ArrayList;
import java.util.Calendar;

public class ReminderList extends AdminListe {

	int titel() {
		return R.string.admin_reminders;
	}

	ArrayList<String> zeilen() {
		// The left join keeps reminders without a time alarm; a line gets a date prefix only when
		// tsm is above 0.
		Cursor c = DBZugriff.getCursorRaw("select r._id,r.name,a.tsm from reminders r left join alarms a on a.reminder_id=r._id and a.type='time' order by a.tsm");
		while (c.moveToNext()) {
			ids.add(c.getLong(0));
			namen.add((c.getLong(2) > 0 ? Datum.getDatestampFromMs(c.getLong(2)) + ": " : "") + c.getString(1));
		}
		c.close();
		// A copy is returned, so the displayed lines and namen are separate lists.
		return new ArrayList<String>(namen);
	}

	void bearbeiten(long id, String zeile) {
		loeschenFragen(id, zeile);
	}

	@Override
	public void neuClicked(View v) {
		LinearLayout form = new LinearLayout(this);
		form.setOrientation(LinearLayout.VERTICAL);
		EditText textEdt = new EditText(this);
		textEdt.setHint(R.string.reminder_text);
		textEdt.setInputType(InputType.TYPE_CLASS_TEXT);
		form.addView(textEdt);
		EditText datumEdt = new EditText(this);
		datumEdt.setHint(getString(R.string.reminder_date, Helper.getPrefDateFormat()));
		datumEdt.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		form.addView(datumEdt);
		dialogZeigen(R.string.admin_reminders, form, 0, "");
	}

	/** Alarm am Datum um 9 Uhr */
	boolean speichern(long id, View form) {
		// The child order, text at 0 and date at 1, must match the addView order in neuClicked.
		String text = ((EditText) ((LinearLayout) form).getChildAt(0)).getText().toString().trim();
		String datum = ((EditText) ((LinearLayout) form).getChildAt(1)).getText().toString().trim();
		if (nameFehlt(text))
			return false;
		long ms = datumMs(datum);
		if (ms < 0)
			return false;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ms);
		// Only the hour changes; minutes and smaller fields stay as datumMs returned them, so
		// today's date entered after 10 o'clock is always refused as past.
		cal.set(Calendar.HOUR_OF_DAY, 9);
		if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
			Toast.makeText(this, R.string.reminder_past, Toast.LENGTH_LONG).show();
			return false;
		}
		ContentValues val = new ContentValues();
		val.put("name", text);
		// Id 0 inserts; the returned row id links the alarm to the reminder.
		long reminderId = schreiben("reminders", val, 0);
		val = new ContentValues();
		val.put("reminder_id", reminderId);
		val.put("type", "time");
		val.put("tsm", cal.getTimeInMillis());
		schreiben("alarms", val, 0);
		Reminder.setAlarmsFromDB();
		return true;
	}

	void loeschen(SQLiteDatabase db, long id) {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The alarm ids are read before their rows are deleted, since each pending intent is
		// rebuilt from an alarm id.
		Cursor c = db.rawQuery("select _id from alarms where reminder_id=?", new String[] { "" + id });
		while (c.moveToNext())
			am.cancel(Reminder.getAlarmPendingIntent(c.getLong(0)));
		c.close();
		loescheZeilen(db, "alarms", "reminder_id=?", new String[] { "" + id });
		// Alarm rows are removed before their reminder row.
		loescheZeilen(db, "reminders", "_id=?", new String[] { "" + id });
	}
}
