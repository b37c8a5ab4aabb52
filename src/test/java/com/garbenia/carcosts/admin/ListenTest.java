package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.admin.CarList;
import com.garbenia.carcosts.gui.admin.PostenList;
import com.garbenia.carcosts.gui.admin.TankstellenListe;
import com.garbenia.carcosts.gui.admin.Verwaltung;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cars, cost items and filling stations: added through their screens, deleted as Sync expects. */
@RunWith(RobolectricTestRunner.class)
public class ListenTest extends AdminTestBasis {

	@Test
	public void autoPostenUndTankstelleAnlegen() {
		Verwaltung v = Robolectric.buildActivity(Verwaltung.class).setup().get();

		Activity cars = verwaltungZeile(v, "Cars");
		assertEquals(CarList.class, cars.getClass());
		neu(cars);
		eingeben(R.id.carNameEdt, "Golf");
		((Spinner) dialog().findViewById(R.id.carSpritSp)).setSelection(2);
		eingeben(R.id.carTankEdt, "50");
		eingeben(R.id.carLpgTankEdt, "40,5");
		eingeben(R.id.carTachoEdt, "12000");
		((CheckBox) dialog().findViewById(R.id.carVollCb)).setChecked(true);
		eingeben(R.id.carKaufdatumEdt, "2024-03-01");
		eingeben(R.id.carKaufpreisEdt, "15000");
		ja();
		assertEquals(Collections.singletonList("Golf|2|50|40.5|12000|1|2024-03-01|15000|0|0"), zeilen(
				"select carname,sprit,tankinhalt,lpg_tankinhalt,tacho_anfang,vollgetankt,kaufdatum,kaufpreis,spritsub,neuwert from cars"));
		assertEquals("1", zeilen("select plh0=plh1 and plh0>0 and kaufdatum_ms>0 from cars").get(0));
		assertEquals(Collections.singletonList("Golf (Petrol + LPG)"), liste(cars));

		Activity posten = verwaltungZeile(v, "Cost items");
		neu(posten);
		eingeben(R.id.postenNameEdt, "Insurance");
		((Spinner) dialog().findViewById(R.id.postenWhSp)).setSelection(4);
		((CheckBox) dialog().findViewById(R.id.postenWhAktivCb)).setChecked(true);
		ja();
		assertEquals(Collections.singletonList("Insurance|1|yearly|1|0|0"),
				zeilen("select name,master_kat,wh,wh_aktiv,einmal_zahlung,tacho_erf from posten"));
		assertEquals(Collections.singletonList("Fixed costs: Insurance"), liste(posten));

		Activity ts = verwaltungZeile(v, "Filling stations");
		neu(ts);
		((android.widget.EditText) dialog().findViewById(android.R.id.custom).findFocus()).setText("Aral");
		ja();
		assertEquals(Collections.singletonList("Aral"), zeilen("select name from tankstellen"));
		assertEquals(Collections.singletonList("Aral"), liste(ts));
	}

	@Test
	public void falscheEingabenWerdenNichtGespeichert() {
		Activity cars = Robolectric.buildActivity(CarList.class).setup().get();
		neu(cars);
		ja();
		assertEquals(cars.getString(R.string.admin_list_name_missing), ShadowToast.getTextOfLatestToast());
		eingeben(R.id.carNameEdt, "Golf");
		eingeben(R.id.carKaufdatumEdt, "01.03.2024");
		ja();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The date \"01.03.2024\""));
		assertTrue(dialog().isShowing());
		assertEquals(Collections.emptyList(), zeilen("select * from cars"));
	}

	@Test
	public void loeschenTraegtInDeletedEinUndSchuetztBenutzteZeilen() {
		long frei = einfuegen("tankstellen", "name", "Shell", "plh0", 1000, "plh1", 1000);
		long benutzt = einfuegen("tankstellen", "name", "Aral", "plh0", 1001, "plh1", 1001);
		einfuegen("verlauf", "car", 1, "kat", 0, "tankstelle", benutzt, "plh0", 1002, "plh1", 1002);
		Activity ts = Robolectric.buildActivity(TankstellenListe.class).setup().get();
		ListView lv = (ListView) ts.findViewById(R.id.adminListLv);
		assertEquals(Arrays.asList("Aral", "Shell"), liste(ts));
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		idle();
		assertEquals("\"Aral\" is used by 1 entries and can't be deleted.", dialogText());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 0);
		ja();
		assertEquals(Collections.singletonList("Aral"), liste(ts));
		assertEquals(Collections.singletonList("tankstellen|1000"), zeilen("select table_name,creation_ts from deleted"));

		// a car goes with its entries, each recorded for Sync
		einfuegen("cars", "carname", "Polo", "plh0", 2000, "plh1", 2000);
		Activity cars = Robolectric.buildActivity(CarList.class).setup().get();
		lv = (ListView) cars.findViewById(R.id.adminListLv);
		lv.performItemClick(null, 0, 0);
		idle();
		knopf(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("Delete \"Polo\" and all its 1 entries?", dialogText());
		ja();
		assertEquals(Collections.emptyList(), zeilen("select * from cars"));
		assertEquals(Collections.emptyList(), zeilen("select * from verlauf"));
		assertEquals(Arrays.asList("tankstellen|1000", "verlauf|1002", "cars|2000"), zeilen("select table_name,creation_ts from deleted order by _id"));
	}
}
