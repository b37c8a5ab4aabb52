package com.garbenia.carcosts.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): starts the app under Robolectric as a tap on its launcher icon would, prints
 * the texts each screen shows and writes a PNG screenshot of each into target/start/ (system
 * property start.dir). Run only when named: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		File dir = new File(System.getProperty("start.dir", "target/start"));
		AppStart.standInsEinrichten();

		ActivityController<? extends Activity> host = AppStart.starten();
		System.out.println("Started " + AppStart.launcherIntent().getComponent().getClassName());

		// Activities the launch opened on top, e.g. About on a fresh install: shown, then left with Back.
		Intent next;
		int n = 0;
		while ((next = shadowOf(host.get()).getNextStartedActivity()) != null) {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			host.pause().stop();
			ActivityController<? extends Activity> oben = Robolectric.buildActivity(cls, next).setup();
			shadowOf(Looper.getMainLooper()).idle();
			zeigen(oben.get(), new File(dir, "screen" + (++n) + "-" + cls.getSimpleName() + ".png"));
			oben.get().onBackPressed();
			oben.pause().stop().destroy();
			host.restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
		zeigen(host.get(), new File(dir, "screen" + (++n) + "-" + host.get().getClass().getSimpleName() + ".png"));
	}

	private static void zeigen(Activity a, File png) throws Exception {
		System.out.println("=== Screen: " + a.getClass().getSimpleName());
		List<String> tabs = AppStart.tabs(a);
		if (!tabs.isEmpty())
			System.out.println("Tabs: " + String.join(" | ", tabs));
		for (String t : AppStart.texte(a.getWindow().getDecorView()))
			System.out.println("  " + t);
		AppStart.screenshot(a, png);
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
