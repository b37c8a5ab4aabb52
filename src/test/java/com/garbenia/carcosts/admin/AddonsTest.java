package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.gui.admin.AddonCenter;
import com.garbenia.carcosts.gui.admin.ConvPrefs;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.gui.common.HelpAssets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import standin.LocalCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PRO gate, the add-on centre with the billing stand-in, the exchange rates. */
@RunWith(RobolectricTestRunner.class)
public class AddonsTest extends AdminTestBasis {

	@Test
	public void proZeilenOeffnenDenKaufdialog() {
		Verwaltung v = Robolectric.buildActivity(Verwaltung.class).setup().get();
		verwaltungZeile(v, "Backup and restore");
		for (String zeile : Arrays.asList("Currency converter", "Reminders", "Dropbox sync", "Google Drive backup")) {
			assertNull(zeile, verwaltungZeile(v, zeile));
			assertEquals("\"" + zeile + "\" is a feature of the PRO version. You can get the PRO version on the app's store page.", dialogText());
		}
		ja();
		Intent store = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.garbenia.carcosts", store.getDataString());
	}

	private static AddonCenter addonCenter() {
		AddonCenter a = Robolectric.buildActivity(AddonCenter.class).setup().get();
		idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void addonCenterUnbezahltLehntKaufAb() {
		AddonCenter a = addonCenter();
		assertEquals(View.VISIBLE, a.findViewById(R.id.addonsSyncRow).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.addonsConvWaitRow).getVisibility());
		assertEquals("Not bought", text(a, R.id.addonsSyncStatusTv));
		assertEquals("Not bought", text(a, R.id.addonsConvStatusTv));
		assertTrue(a.findViewById(R.id.addonsConvBuyIb).isEnabled());
		assertEquals(View.GONE, a.findViewById(R.id.addonsConvPrefsIb).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.addonsConvNotSupportedRow).getVisibility());

		a.findViewById(R.id.addonsConvBuyIb).performClick();
		idle();
		assertTrue(dialogText(), dialogText().startsWith("Error: Error purchasing: IabResult: Item not bought: currency_converter"));
		assertEquals("0", Helper.getPref("currency_converter", "0"));

		a.findViewById(R.id.addonsSyncInfoIb).performClick();
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(HelpAssets.class.getName(), info.getComponent().getClassName());
		assertEquals("sync_info", info.getStringExtra("content"));
	}

	@Test
	public void addonCenterBezahltZeigtGekauft() {
		LocalCloud.start();
		Helper.savePref("conv_url", LocalCloud.localUrl(LocalCloud.ECB_URL), true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IabHelper.testBezahlt = true;
		try {
			AddonCenter a = addonCenter();
			assertEquals("Purchased", text(a, R.id.addonsSyncStatusTv));
			assertEquals("Purchased", text(a, R.id.addonsConvStatusTv));
			assertEquals(View.GONE, a.findViewById(R.id.addonsConvBuyIb).getVisibility());
			assertEquals(View.VISIBLE, a.findViewById(R.id.addonsConvPrefsIb).getVisibility());
			a.findViewById(R.id.addonsConvPrefsIb).performClick();
			assertEquals(ConvPrefs.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		} finally {
			IabHelper.testBezahlt = false;
		}
	}

	@Test
	public void nichtAbgedeckteBasiswaehrungSperrtKauf() {
		Helper.savePref("waehrung", "RUR", true);
		AddonCenter a = addonCenter();
		assertFalse(a.findViewById(R.id.addonsConvBuyIb).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.addonsConvNotSupportedRow).getVisibility());
		assertTrue(text(a, R.id.addonsConvNotSupportedTv).startsWith("[RUR] Your base currency is not covered"));
	}

	@Test
	public void kurseVomServerSpeichernUndFehlerMelden() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Helper.savePref("conv_url", "http://127.0.0.1:1/eurofxref-daily.xml", true);
		ConvPrefs c = Robolectric.buildActivity(ConvPrefs.class).setup().get();
		EinstellungenTest.tippen(c, "conv_update");
		assertEquals(c.getString(R.string.conv_updateError), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), zeilen("select * from rates"));

		LocalCloud.start();
		Helper.savePref("conv_url", LocalCloud.localUrl(LocalCloud.ECB_URL), true);
		EinstellungenTest.tippen(c, "conv_update");
		assertEquals(12, zeilen("select * from rates").size());
		String heute = zeilen("select date_xml from rates where currency='USD'").get(0);
		assertEquals(Collections.singletonList("1.086"), zeilen("select rate from rates where currency='USD'"));
		assertEquals("Rates of " + heute, c.getPreferenceScreen().getPreference(3).getSummary());
	}
}
