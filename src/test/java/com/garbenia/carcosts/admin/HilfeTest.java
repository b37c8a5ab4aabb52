package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.admin.Verwaltung;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menu's Help and About items open their screens. */
@RunWith(RobolectricTestRunner.class)
public class HilfeTest extends AdminTestBasis {

	private static Activity menue(Activity a, int item) {
		assertTrue(Helper.handleCommonMenuItems(a, new RoboMenuItem(item)));
		Intent next = shadowOf(a).getNextStartedActivity();
		return starten(next);
	}

	private static String html(Activity hilfe) {
		WebView wv = (WebView) ((ViewGroup) hilfe.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(wv).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void hilfeInBeidenSprachenUndAbout() {
		Activity v = Robolectric.buildActivity(Verwaltung.class).setup().get();
		String en = html(menue(v, R.id.menu_verlauf_help));
		assertTrue(en, en.contains("<h3>Help</h3>") && en.contains("color:black;"));
		Locale alt = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			for (String key : Arrays.asList("help", "sync_help", "sync_info", "conv_info", "gdrive_help"))
				assertTrue(key, Helper.readAssetText(key).contains("&auml;"));
		} finally {
			Locale.setDefault(alt);
		}

		Activity about = menue(v, R.id.menu_verlauf_about);
		assertEquals(Arrays.asList("Car Costs", "Version 1.0"), AppStart.texte(about.findViewById(android.R.id.content)).subList(0, 2));
	}
}
