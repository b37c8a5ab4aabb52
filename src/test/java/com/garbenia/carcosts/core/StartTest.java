package com.garbenia.carcosts.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.About;
import com.garbenia.carcosts.gui.common.HostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void ersterStartZeigtAboutDreiTabsUndSchreibtStandardEinstellungen() throws Exception {
		Locale alt = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			MyApp.appVersion = 0;   // frischer Prozess
			AppStart.standInsEinrichten();
			ActivityController<? extends Activity> host = AppStart.starten();

			assertEquals(HostActivity.class, host.get().getClass());
			assertEquals(Arrays.asList("HISTORY", "STATISTICS", "CHARTS"), AppStart.tabs(host.get()));
			Intent next = shadowOf(host.get()).getNextStartedActivity();
			assertEquals(About.class.getName(), next.getComponent().getClassName());

			SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("com.garbenia.carcosts_preferences", 0);
			assertEquals(1, p.getInt("version", 0));
			assertEquals("km", p.getString("entfernung", null));
			assertEquals("l", p.getString("vol", null));
			assertEquals("l/100km", p.getString("verbrauch", null));
			assertEquals("EUR", p.getString("waehrung", null));
			assertEquals("dd.MM.yyyy", p.getString("dateFormat", null));
			assertEquals("H:mm", p.getString("timeFormat", null));
			assertFalse(p.getBoolean("autoBackup", true));
		} finally {
			Locale.setDefault(alt);
		}
	}
}
