package com.garbenia.carcosts.history;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.verlauf.EditContainerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Car "Golf": petrol, 10000 km and a full tank when bought. */
@RunWith(RobolectricTestRunner.class)
public class VerlaufTest extends AppStart {

	private ActivityController<? extends Activity> host;

	@Before
	public void setUp() {
		einfuegen("cars", "carname", "Golf", "sprit", 1, "tacho_anfang", 10000, "vollgetankt", 1, "tankinhalt", 50);
		einfuegen("posten", "name", "Insurance");
		host = starten();
	}

	@Test
	public void eintraegeUeberDasMenueErscheinenInDerListe() {
		tanken(0, "10500", "40", false);
		tanken(1, "11000", "35", false);
		EditContainerActivity zahlung = oeffnen(R.id.menu_verlauf_add_zahlung);
		((EditText) zahlung.findViewById(R.id.postenKostenEdt)).setText("300");
		speichern(zahlung);
		EditContainerActivity notiz = oeffnen(R.id.menu_verlauf_add_notiz);
		((EditText) notiz.findViewById(R.id.postenNotizEdt)).setText("Winter tyres\nfitted");
		speichern(notiz);

		// the payment is booked on the car, the note on all cars
		assertEquals("[1|0|500|500|40|50|, 1|0|500|500|35|50|, 1|1|0|0|0|300|, 0|-2|0|0|0|0|Winter tyres<_nl_>fitted]",
				verlauf("car,kat,entfernung0,entfernung,vol,kosten,notiz"));
		// newest first: note and payment of today, then February; January is below them
		assertEquals(4, lv().getCount());
		String liste = liste();
		assertTrue(liste, liste.matches("(?s).*Winter tyres\nfitted.*Insurance, 300.00.*2026-02-10.*7.00 l/100km.*"));
	}

	@Test
	public void tachoFehlerBearbeitenTeilbetankungUndLoeschen() throws Exception {
		tanken(0, "10500", "40", false);
		// an odometer below the January refuel is flagged and gets no consumption
		tanken(2, "10400", "35", false);
		assertEquals("[0|500, 11|0]", verlauf("mode,entfernung"));
		assertTrue(liste().contains(MyApp.getAppCtx().getString(R.string.verlauf_tacho_fehler)));

		klicken(0);
		tanken(-1, "11000", "35", false);
		assertEquals("[0|500|500|40, 0|500|500|35]", verlauf("mode,entfernung0,entfernung,vol"));

		// a partial refuel in between adds its quantity to the next full refuel
		tanken(1, "10800", "20", true);
		assertEquals("[500|500|40, 300|0|0, 200|500|55]", verlauf("entfernung0,entfernung,vol"));

		// deleting the first refuel: the others count from the purchase; its photo goes too; Sync learns of both by plh0
		String plh0 = zeilen("select plh0 from verlauf").get(0);
		File foto = new File(Datei.getPhotoPath(), "IMG_1.jpg");
		foto.getParentFile().mkdirs();
		Files.write(foto.toPath(), new byte[1]);
		einfuegen("fotos", "entry_type", "verlauf", "entry_id", 1, "file_name", "IMG_1.jpg", "plh0", 77);
		loeschen(2);
		assertEquals("[800|0|0, 200|1000|55]", verlauf("entfernung0,entfernung,vol"));
		assertEquals("[77, " + plh0 + "]", zeilen("select creation_ts from deleted").toString());
		assertFalse(foto.exists());
	}

	@Test
	public void naechsteBetankungWirdNachKorrekturUndLoeschenNeuGeprueft() {
		tanken(0, "10500", "40", false);
		tanken(1, "15000", "35", false);
		tanken(2, "11500", "30", false);
		assertEquals("[0, 0, 11]", verlauf("mode"));
		// mending February's typo clears March's flag
		klicken(1);
		tanken(-1, "11000", "35", false);
		assertEquals("[0|500|500, 0|500|500, 0|500|500]", verlauf("mode,entfernung0,entfernung"));
		// the typo again flags February and March; deleting February clears March's flag
		klicken(1);
		tanken(-1, "15000", "35", false);
		assertEquals("[0, 11, 11]", verlauf("mode"));
		loeschen(1);
		assertEquals("[0|500|500, 0|1000|1000]", verlauf("mode,entfernung0,entfernung"));
	}

	@Test
	public void leereListeZeigtHinweisUndJahrNachDemErstenLadenWaehlbar() {
		String leer = host.get().getString(R.string.verlauf_leer);
		assertTrue(texte(host.get().getWindow().getDecorView()).contains(leer));
		// a refuel of 2023, older than the years listed when the tabs were first loaded
		einfuegen("verlauf", "car", 1, "kat", 0, "tsm", ms(2023, 6, 10), "vol0", 40);
		periodeWaehlen(R.id.verlaufAuswahlTv, "2023");
		assertTrue(text(host.get(), R.id.verlaufAuswahlTv).endsWith("\n2023"));
		assertEquals(1, lv().getCount());
		assertFalse(texte(host.get().getWindow().getDecorView()).contains(leer));

		tab(host.get(), 1);
		periodeWaehlen(R.id.statSelectBtn, "2023");
		assertEquals("All cars / 2023", text(host.get(), R.id.statAuswahlTv));
	}

	/** Taps the view that opens DatenAuswahl, chooses the period there and hands the answer back. */
	private void periodeWaehlen(int viewId, String periode) {
		Activity a = host.get();
		a.findViewById(viewId).performClick();
		Intent anfrage = shadowOf(a).getNextStartedActivity();
		Activity da = starten(anfrage);
		waehlen(da.findViewById(R.id.daZrSp), periode);
		da.findViewById(R.id.daOkBtn).performClick();
		shadowOf(a).receiveResult(anfrage, Activity.RESULT_OK, shadowOf(da).getResultIntent());
		host.pause().resume();
		idle();
	}

	@Test
	@Config(qualifiers = "large")
	public void zweiBereicheEditorImFensterUndZurueck() {
		Activity a = host.get();
		shadowOf(a).clickMenuItem(R.id.menu_verlauf_add_notiz);
		idle();
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		((EditText) a.findViewById(R.id.postenNotizEdt)).setText("Pane note");
		shadowOf(a).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
		assertTrue(liste().contains("Pane note"));

		// BACK closes the editor without saving and keeps the app open, also after a rotation
		host.recreate();
		idle();
		a = host.get();
		shadowOf(a).clickMenuItem(R.id.menu_verlauf_add_zahlung);
		idle();
		assertTrue(MyApp.verlaufEditFrag);
		a.onBackPressed();
		idle();
		assertFalse(MyApp.verlaufEditFrag);
		assertFalse(a.isFinishing());
		assertEquals("[-2]", verlauf("kat"));
	}

	private EditContainerActivity oeffnen(int menuId) {
		shadowOf(host.get()).clickMenuItem(menuId);
		idle();
		return editor();
	}

	private EditContainerActivity editor() {
		return (EditContainerActivity) starten(shadowOf(host.get()).getNextStartedActivity());
	}

	/** Saves a new refuel of the 10th of month (0: January 2026), or with -1 the one opened from the list. */
	private void tanken(int monat, String tacho, String vol, boolean teil) {
		EditContainerActivity e = monat < 0 ? editor() : oeffnen(R.id.menu_verlauf_add_tanken);
		if (monat >= 0) {
			e.findViewById(R.id.tankenDatumBtn).performClick();
			((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).updateDate(2026, monat, 10);
			ja();
		}
		((EditText) e.findViewById(R.id.tankenTachoEdt)).setText(tacho);
		((EditText) e.findViewById(R.id.tankenVolEdt)).setText(vol);
		((EditText) e.findViewById(R.id.tankenKostenEdt)).setText("50");
		((CheckBox) e.findViewById(R.id.tankenTeilCb)).setChecked(teil);
		speichern(e);
	}

	private void loeschen(int pos) {
		klicken(pos);
		EditContainerActivity edit = editor();
		shadowOf(edit).clickMenuItem(R.id.menu_verlauf_edit_delete);
		zurueck(edit);
	}

	private void speichern(EditContainerActivity e) {
		shadowOf(e).clickMenuItem(R.id.menu_verlauf_edit_save);
		zurueck(e);
	}

	private void zurueck(EditContainerActivity e) {
		idle();
		assertTrue(e.isFinishing());
		host.pause().resume();
		idle();
	}

	private ListView lv() {
		return host.get().findViewById(R.id.verlaufLv);
	}

	private String liste() {
		return texte(lv()).toString();
	}

	private void klicken(int pos) {
		lv().performItemClick(null, pos, lv().getAdapter().getItemId(pos));
		idle();
	}

	/** Columns of the entries, oldest first. */
	private static String verlauf(String spalten) {
		return zeilen("select " + spalten + " from verlauf order by tsm, _id").toString();
	}
}
