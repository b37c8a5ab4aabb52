package com.garbenia.carcosts.admin;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.admin.ReminderList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders: each one added arms its time alarm; deleting disarms it. */
@RunWith(RobolectricTestRunner.class)
public class ReminderListTest extends AdminTestBasis {

	private static void eingeben(String text, String datum) {
		LinearLayout form = (LinearLayout) ((EditText) dialog().findViewById(android.R.id.custom).findFocus()).getParent();
		((EditText) form.getChildAt(0)).setText(text);
		((EditText) form.getChildAt(1)).setText(datum);
		ja();
	}

	@Test
	public void erinnerungAnlegenSetztAlarm() {
		Calendar tag = Calendar.getInstance();
		tag.add(Calendar.DAY_OF_MONTH, 10);
		String datum = new SimpleDateFormat("yyyy-MM-dd").format(tag.getTime());
		tag.set(Calendar.HOUR_OF_DAY, 9);
		tag.set(Calendar.MINUTE, 0);
		tag.set(Calendar.SECOND, 0);
		tag.set(Calendar.MILLISECOND, 0);

		ReminderList r = Robolectric.buildActivity(ReminderList.class).setup().get();
		neu(r);
		eingeben("Inspection", datum);
		assertEquals(Collections.singletonList("Inspection|time|" + tag.getTimeInMillis()),
				zeilen("select r.name,a.type,a.tsm from reminders r, alarms a where a.reminder_id=r._id"));
		assertEquals(Collections.singletonList(datum + ": Inspection"), liste(r));
		ShadowAlarmManager am = shadowOf((AlarmManager) r.getSystemService(Context.ALARM_SERVICE));
		assertEquals(tag.getTimeInMillis(), am.getNextScheduledAlarm().triggerAtTime);

		// a date in the past arms nothing
		neu(r);
		eingeben("Tyres", "2020-01-01");
		assertEquals(r.getString(R.string.reminder_past), ShadowToast.getTextOfLatestToast());
		assertEquals(1, zeilen("select * from reminders").size());

		// deleting disarms the alarm and records both rows for Sync
		ListView lv = (ListView) r.findViewById(R.id.adminListLv);
		lv.performItemClick(null, 0, 0);
		idle();
		ja();
		assertTrue(am.getScheduledAlarms().isEmpty());
		assertEquals(Collections.emptyList(), liste(r));
		assertEquals(Arrays.asList("alarms", "reminders"), zeilen("select table_name from deleted order by _id"));
	}
}
