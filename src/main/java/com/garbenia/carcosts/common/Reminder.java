/*
 * Schedules and delivers reminder alarms. setAlarmsFromDB registers a wake-up alarm with the
 * system for each open time alarm that still lies in the future. When one fires, onReceive looks
 * up the reminder's name using the alarm id carried in the intent, then posts a notification that
 * opens the reminder list. The alarm id also serves as the PendingIntent request code and as the
 * notification id, tying each alarm to its own notification.
 */
package com.garbenia.carcosts.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.gui.admin.ReminderList;

public class Reminder extends BroadcastReceiver {

	private static final String CHANNEL_ID = "reminders";
	private static final String EXTRA_ALARM_ID = "alarm_id";

	public static PendingIntent getAlarmPendingIntent(long alarmId) {
		Context ctx = MyApp.getAppCtx();
		Intent intent = new Intent(ctx, Reminder.class).putExtra(EXTRA_ALARM_ID, alarmId);
		// Because the request code is the alarm id, each alarm gets its own PendingIntent. Setting
		// an alarm again with FLAG_UPDATE_CURRENT reuses that intent instead of adding a second
		// one.
		return PendingIntent.getBroadcast(ctx, (int) alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static void setAlarmsFromDB() {
		AlarmManager am = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);
		// Only unfinished alarms of type 'time' later than now are scheduled; past ones are
		// skipped.
		Cursor cursor = DBZugriff.getCursorRaw("select _id,tsm from alarms where type='time' and erledigt=0 and tsm>?",
				new String[] {"" + System.currentTimeMillis()});
		while (cursor.moveToNext())
			am.set(AlarmManager.RTC_WAKEUP, cursor.getLong(1), getAlarmPendingIntent(cursor.getLong(0)));
		cursor.close();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Gives -1 when the extra is missing. The lookup then finds no row and the notification
		// text stays empty.
		long alarmId = intent.getLongExtra(EXTRA_ALARM_ID, -1);
		String text = "";
		Cursor cursor = DBZugriff.getCursorRaw("select r.name from alarms a, reminders r where r._id=a.reminder_id and a._id=?", new String[] {"" + alarmId});
		if (cursor.moveToFirst())
			text = cursor.getString(0);
		cursor.close();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is created before each notify; creating an existing channel id again updates
		// it rather than duplicating it.
		nm.createNotificationChannel(ImageHelperApi.createNotificationChannel(CHANNEL_ID,
				context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
		nm.notify((int) alarmId, new Notification.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(context.getString(R.string.reminder_title))
				.setContentText(text)
				.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, ReminderList.class), PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true)
				.build());
	}
}
