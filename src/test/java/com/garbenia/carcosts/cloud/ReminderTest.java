package com.garbenia.carcosts.cloud;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Reminder;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Reminder arms the open time alarms of the database and shows a fired one as a notification. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	@Test
	public void alarmeSetzenUndAusloesen() throws Exception {
		Context ctx = MyApp.getAppCtx();
		new DBZugriff(ctx).closeDatabase();
		long morgen = System.currentTimeMillis() + 24 * 3600 * 1000L;
		Datenbank d = new Datenbank(ctx);
		SQLiteDatabase db = d.getWritableDatabase();
		db.execSQL("insert into reminders (_id,name) values (1,'TUEV')");
		db.execSQL("insert into reminders (_id,name) values (2,'Reifen')");
		ContentValues v = new ContentValues();
		v.put("reminder_id", 1);
		v.put("tsm", morgen);
		db.insert("alarms", null, v);
		// past, done or distance alarms are not armed
		db.execSQL("insert into alarms (reminder_id,tsm) values (2,?)", new Object[] {System.currentTimeMillis() - 1000});
		db.execSQL("insert into alarms (reminder_id,tsm,erledigt) values (2,?,1)", new Object[] {morgen});
		db.execSQL("insert into alarms (reminder_id,type,tacho) values (2,'tacho',50000)");
		d.close();

		Reminder.setAlarmsFromDB();
		List<ShadowAlarmManager.ScheduledAlarm> alarme = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarme.size());
		assertEquals(morgen, alarme.get(0).getTriggerAtMs());

		alarme.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> n = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, n.size());
		assertEquals("TUEV", shadowOf(n.get(0)).getContentText().toString());
	}
}
