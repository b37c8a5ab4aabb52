package com.garbenia.carcosts.core;

import android.app.Activity;
import android.content.Intent;

import com.garbenia.carcosts.common.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** The start (README, run only when named): the app as a tap on its launcher icon starts it; prints each screen's texts, writes its PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppStart {

	@Test
	public void start() throws Exception {
		MyApp.appVersion = 0;
		standInsEinrichten();
		Activity host = starten().get();
		// About, opened on top of the main screen on a fresh install
		Intent oben = shadowOf(host).getNextStartedActivity();
		if (oben != null)
			zeigen(starten(oben));
		zeigen(host);
	}

	private static void zeigen(Activity a) throws Exception {
		System.out.println("=== Screen: " + a.getClass().getSimpleName());
		for (String t : texte(a.getWindow().getDecorView()))
			System.out.println("  " + t);
		File png = new File(System.getProperty("start.dir", "target/start"), a.getClass().getSimpleName() + ".png");
		screenshot(a, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
