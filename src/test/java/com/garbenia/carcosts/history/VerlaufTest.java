package com.garbenia.carcosts.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.ZeitraumParam;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.verlauf.EditContainerActivity;
import com.garbenia.carcosts.gui.verlauf.PostenFragment;
import com.garbenia.carcosts.gui.verlauf.VerlaufContainerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.garbenia.carcosts.core.AppStart.idle;
import static org.robolectric.Shadows.shadowOf;

/**
 * The history tab of the started app: entries made through the tab's menu and the editors.
 * Car "Golf" (petrol, odometer 10000 at purchase, bought with a full tank).
 */
@RunWith(RobolectricTestRunner.class)
public class VerlaufTest {

	private Locale altLocale;
	private ActivityController<? extends Activity> host;

	@Before
	public void setUp() throws Exception {
		altLocale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		new DBZugriff(MyApp.getAppCtx()).closeDatabase();
		MyApp.appVersion = 1;
		MyApp.selectedCarId = 0;
		MyApp.selectedZrPos = -1;
		MyApp.verlaufEditFrag = false;
		MyApp.verlaufZeitraumLoaded = false;
		MyApp.zeitraumParamVerlauf = new ZeitraumParam();
		sql("insert into cars (carname, sprit, tacho_anfang, vollgetankt, tankinhalt) values ('Golf', 1, 10000, 1, 50)");
		sql("insert into posten (name, master_kat) values ('Insurance', 1)");
		AppStart.standInsEinrichten();
		host = AppStart.starten();
	}

	@After
	public void tearDown() {
		Locale.setDefault(altLocale);
	}

	@Test
	public void eintraegeUeberDasMenueErscheinenInDerListe() {
		tanken(R.id.menu_verlauf_add_tanken, 2026, 0, 10, "10500", "40", "60", false);
		tanken(R.id.menu_verlauf_add_tanken, 2026, 1, 10, "11000", "35", "55", false);
		EditContainerActivity zahlung = oeffnen(R.id.menu_verlauf_add_zahlung);
		text(zahlung, R.id.postenKostenEdt, "300");
		speichern(zahlung);
		EditContainerActivity notiz = oeffnen(R.id.menu_verlauf_add_notiz);
		text(notiz, R.id.postenNotizEdt, "Winter tyres\nfitted");
		speichern(notiz);

		assertEquals("0|500.0|500.0|40.0|0", zeile("select kat,entfernung0,entfernung,vol,mode from verlauf where tacho=10500"));
		assertEquals("0|500.0|500.0|35.0|0", zeile("select kat,entfernung0,entfernung,vol,mode from verlauf where tacho=11000"));
		assertEquals("Insurance|300.0", zeile("select p.name,v.kosten from verlauf v join posten p on v.kat=p._id"));
		assertEquals("Winter tyres<_nl_>fitted", zeile("select notiz from verlauf where kat=-2"));

		List<String> liste = liste();
		assertEquals(4, liste.size());
		// newest first: note and payment (today), then February, then January
		assertTrue(liste.get(2), liste.get(2).contains("2026-02-10") && liste.get(2).contains("7.00 l/100km"));
		assertTrue(liste.get(3), liste.get(3).contains("2026-01-10") && liste.get(3).contains("8.00 l/100km"));
		String heute = liste.get(0) + liste.get(1);
		assertTrue(heute, heute.contains("Insurance") && heute.contains("300.00") && heute.contains("Winter tyres\nfitted"));
	}

	@Test
	public void tachoFehlerBearbeitenTeilbetankungUndLoeschen() {
		tanken(R.id.menu_verlauf_add_tanken, 2026, 0, 10, "10500", "40", "60", false);
		// odometer below the January refuel: flagged, no consumption
		tanken(R.id.menu_verlauf_add_tanken, 2026, 2, 10, "10400", "35", "55", false);
		int b = Integer.parseInt(zeile("select _id from verlauf where tacho=10400"));
		assertEquals("11|0.0", zeile("select mode,entfernung from verlauf where _id=" + b));
		assertTrue(liste().get(0).contains(MyApp.getAppCtx().getString(R.string.verlauf_tacho_fehler)));

		// opened from the list and corrected
		klicken(0);
		tanken(0, 0, 0, 0, "11000", null, null, false);
		assertEquals("0|500.0|500.0|35.0", zeile("select mode,entfernung0,entfernung,vol from verlauf where _id=" + b));

		// a partial refuel in between adds its quantity to the next full refuel
		tanken(R.id.menu_verlauf_add_tanken, 2026, 1, 10, "10800", "20", "30", true);
		assertEquals("300.0|0.0|0.0", zeile("select entfernung0,entfernung,vol from verlauf where tacho=10800"));
		assertEquals("200.0|500.0|55.0", zeile("select entfernung0,entfernung,vol from verlauf where _id=" + b));

		// deleting the first refuel: the others count from the car's purchase
		String plh0 = zeile("select plh0 from verlauf where tacho=10500");
		klicken(2);
		EditContainerActivity edit = naechsterEditor();
		shadowOf(edit).clickMenuItem(R.id.menu_verlauf_edit_delete);
		idle();
		assertTrue(edit.isFinishing());
		zurueck();
		assertEquals("", zeile("select _id from verlauf where tacho=10500"));
		assertEquals(plh0, zeile("select creation_ts from deleted where table_name='verlauf'"));
		assertEquals("800.0", zeile("select entfernung0 from verlauf where tacho=10800"));
		assertEquals("1000.0|55.0", zeile("select entfernung,vol from verlauf where _id=" + b));
		assertEquals(2, liste().size());
	}

	@Test
	@Config(qualifiers = "large")
	public void zweiBereicheEditorImFensterUndZurueck() {
		FragmentActivity a = (FragmentActivity) host.get();
		VerlaufContainerFragment container = container();
		shadowOf(a).clickMenuItem(R.id.menu_verlauf_add_notiz);
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());
		Fragment editor = container.getChildFragmentManager().findFragmentByTag("EditFragment");
		assertTrue(editor instanceof PostenFragment);
		assertTrue(MyApp.verlaufEditFrag);
		((EditText) editor.getView().findViewById(R.id.postenNotizEdt)).setText("Pane note");
		shadowOf(a).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
		assertFalse(MyApp.verlaufEditFrag);
		assertTrue(liste().get(0).contains("Pane note"));

		// BACK closes an open editor without saving and keeps the app open
		shadowOf(a).clickMenuItem(R.id.menu_verlauf_add_zahlung);
		idle();
		assertTrue(MyApp.verlaufEditFrag);
		a.onBackPressed();
		idle();
		assertFalse(MyApp.verlaufEditFrag);
		assertFalse(a.isFinishing());
		assertFalse(container.getChildFragmentManager().findFragmentByTag("EditFragment") instanceof PostenFragment);
		assertEquals("1", zeile("select count(*) from verlauf"));
	}

	//+ Helpers

	/** Opens the refuel editor (through menu item menuId, or the one started from the list when 0), fills and saves it. */
	private void tanken(int menuId, int jahr, int monat, int tag, String tacho, String vol, String kosten, boolean teil) {
		EditContainerActivity e = menuId != 0 ? oeffnen(menuId) : naechsterEditor();
		if (jahr > 0) {
			e.findViewById(R.id.tankenDatumBtn).performClick();
			DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
			d.updateDate(jahr, monat, tag);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		text(e, R.id.tankenTachoEdt, tacho);
		text(e, R.id.tankenVolEdt, vol);
		text(e, R.id.tankenKostenEdt, kosten);
		((CheckBox) e.findViewById(R.id.tankenTeilCb)).setChecked(teil);
		speichern(e);
	}

	private EditContainerActivity oeffnen(int menuId) {
		shadowOf(host.get()).clickMenuItem(menuId);
		idle();
		return naechsterEditor();
	}

	private EditContainerActivity naechsterEditor() {
		Intent intent = shadowOf(host.get()).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(EditContainerActivity.class.getName(), intent.getComponent().getClassName());
		EditContainerActivity e = Robolectric.buildActivity(EditContainerActivity.class, intent).setup().get();
		idle();
		return e;
	}

	private void speichern(EditContainerActivity e) {
		shadowOf(e).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
		assertTrue(e.isFinishing());
		zurueck();
	}

	/** The host comes to the front again. */
	private void zurueck() {
		host.pause().resume();
		idle();
	}

	private static void text(Activity a, int id, String s) {
		if (s != null)
			((EditText) a.findViewById(id)).setText(s);
	}

	private VerlaufContainerFragment container() {
		for (Fragment f : ((FragmentActivity) host.get()).getSupportFragmentManager().getFragments())
			if (f instanceof VerlaufContainerFragment)
				return (VerlaufContainerFragment) f;
		throw new AssertionError("no history tab");
	}

	private ListView listView() {
		return container().getView().findViewById(R.id.verlaufLv);
	}

	/** The texts of each list row. */
	private List<String> liste() {
		ListView lv = listView();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			out.add(texte(lv.getAdapter().getView(i, null, lv)));
		return out;
	}

	/** The texts of the visible text views of a row. */
	private static String texte(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texte(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private void klicken(int pos) {
		ListView lv = listView();
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
		idle();
	}

	private static void sql(String s) {
		Datenbank d = new Datenbank(MyApp.getAppCtx());
		d.getWritableDatabase().execSQL(s);
		d.close();
	}

	/** The first row of a query, its columns joined by "|"; "" without a row. */
	private static String zeile(String s) {
		Cursor c = DBZugriff.getCursorRaw(s);
		StringBuilder sb = new StringBuilder();
		if (c.moveToFirst())
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i > 0 ? "|" : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i));
		c.close();
		return sb.toString();
	}
}
