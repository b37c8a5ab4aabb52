package com.garbenia.carcosts.stats;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Spinner;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.DatenAuswahl;
import com.garbenia.carcosts.gui.common.PrintActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car and period picked in DatenAuswahl change the figures; printing hands them on. */
@RunWith(RobolectricTestRunner.class)
public class AuswahlTest extends StatsTestBasis {

	static Intent naechste(Activity a, Class<?> cls) {
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(cls.getName()))
				return i;
		throw new AssertionError("not started: " + cls.getSimpleName());
	}

	static int position(Spinner sp, String text) {
		for (int i = 0; i < sp.getAdapter().getCount(); i++)
			if (sp.getAdapter().getItem(i).toString().equals(text))
				return i;
		throw new AssertionError("no " + text);
	}

	@Test
	public void autoUndJahrAuswaehlenAendertSummen() throws Exception {
		ActivityController<? extends Activity> ctrl = starten();
		Activity host = ctrl.get();
		fragment(host).getView().findViewById(R.id.statSelectBtn).performClick();
		Intent anfrage = naechste(host, DatenAuswahl.class);
		assertEquals("custom", anfrage.getStringExtra("period"));

		DatenAuswahl da = Robolectric.buildActivity(DatenAuswahl.class, anfrage).setup().get();
		Spinner car = da.findViewById(R.id.daCarSp);
		car.setSelection(position(car, "Alpha"));
		idle();
		Spinner zr = da.findViewById(R.id.daZrSp);
		zr.setSelection(position(zr, "2025"));
		idle();
		da.findViewById(R.id.daOkBtn).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(da).getResultCode());
		Intent ergebnis = shadowOf(da).getResultIntent();
		assertEquals("y2025", ergebnis.getStringExtra("period"));
		assertEquals(1, MyApp.selectedCarId);
		Cursor c = db.rawQuery("select position from zeitraumDefault where category='statistic'", null);
		assertTrue(c.moveToFirst());
		assertEquals(ergebnis.getIntExtra("periodPos", -1), c.getInt(0));
		c.close();

		shadowOf(host).receiveResult(anfrage, Activity.RESULT_OK, ergebnis);
		ctrl.pause().resume();
		idle();
		String t = tabelle(host);
		// only car Alpha in 2025 (12 months): diesel 182 over 2000 km; service 240, not 300 of 2024
		assertTrue(t, t.contains("Fuel|0.091|15.17|182.00|"));
		assertTrue(t, t.contains("Repairs and service|0.120|20.00|240.00|"));
		assertTrue(t, t.contains("Running costs|0.511|85.17|1022.00|"));
		assertTrue(t, !t.contains("Petrol"));
		assertEquals("Alpha / 2025", ((android.widget.TextView) fragment(host).getView().findViewById(R.id.statAuswahlTv)).getText().toString());

		// print: the shown figures with the selection as header
		shadowOf(host).clickMenuItem(R.id.menu_statistik_print);
		Intent druck = naechste(host, PrintActivity.class);
		String html = druck.getStringExtra("html");
		assertTrue(html, html.contains("Alpha / 2025</h3>") && html.contains("182.00"));
		PrintActivity pa = Robolectric.buildActivity(PrintActivity.class, druck).setup().get();
		android.webkit.WebView wv = pa.findViewById(R.id.printWv);
		assertEquals(html, shadowOf(wv).getLastLoadDataWithBaseURL().data);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, null);   // loaded: the print job is handed on
	}
}
