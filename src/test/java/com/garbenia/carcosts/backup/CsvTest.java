package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.gui.admin.ImportCsv2;
import com.garbenia.carcosts.gui.admin.ImportCsvZahlungen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CSV export (Export) and the two-step import (ImportCsv, ImportCsv2, ImportCsvZahlungen). */
@RunWith(RobolectricTestRunner.class)
public class CsvTest extends BackupTestBasis {

	private static final String TANKEN = "select ts,kosten,tacho,vol0,sprit,teilbetankung,tankstelle,notiz,autobahn,landstrasse,stadt "
			+ "from verlauf where kat=0 and car=%d order by tsm";
	private static final String ZAHLUNGEN = "select ts,kosten,tacho,notiz,kat from verlauf where kat>0 and car=%d order by tsm";

	/** ImportCsv: pick the file, separators ';' and ',', car and cost item; continue to step 2. */
	private Activity schritt2(Uri uri, int carPos, int postenPos) throws Exception {
		Activity importCsv = verwaltungZeile(102);
		importCsv.findViewById(R.id.importSelectFileBtn).performClick();
		pickerAntworten(importCsv, uri);
		((Spinner) importCsv.findViewById(R.id.importColSepSp)).setSelection(1);
		((Spinner) importCsv.findViewById(R.id.importDecSepSp)).setSelection(1);
		((Spinner) importCsv.findViewById(R.id.importCarSp)).setSelection(carPos);
		((Spinner) importCsv.findViewById(R.id.importPostenSp)).setSelection(postenPos);
		shadowOf(importCsv).clickMenuItem(R.id.menu_import_continue);
		Intent weiter = shadowOf(importCsv).getNextStartedActivity();
		Class<? extends Activity> schritt = postenPos == 0 ? ImportCsv2.class : ImportCsvZahlungen.class;
		assertEquals(schritt.getName(), weiter.getComponent().getClassName());
		return Robolectric.buildActivity(schritt, weiter).setup().get();
	}

	@Test
	public void exportierteDateiKommtFuerEinAnderesAutoZurueck() throws Exception {
		long golf = einfuegen("cars", "carname", "Golf", "sprit", 1);
		long polo = einfuegen("cars", "carname", "Polo", "sprit", 1);
		long posten = einfuegen("posten", "name", "Versicherung", "master_kat", 1);
		long aral = einfuegen("tankstellen", "name", "Aral");
		einfuegen("verlauf", "car", golf, "kat", 0, "sprit", 1, "ts", "2024-01-10", "tsm", 1704880000000L, "tacho", 1000,
				"vol0", 40.5, "kosten", 70.25, "tankstelle", aral, "notiz", "erste; voll", "autobahn", 50, "landstrasse", 30, "stadt", 20);
		einfuegen("verlauf", "car", golf, "kat", posten, "ts", "2024-01-15", "tsm", 1705310000000L, "tacho", 1100,
				"kosten", 300.1, "notiz", "Jahresbeitrag");
		einfuegen("verlauf", "car", golf, "kat", 0, "sprit", 1, "ts", "2024-02-10", "tsm", 1707560000000L, "tacho", 1500,
				"vol0", 35, "kosten", 60);

		Activity export = verwaltungZeile(101);
		((Spinner) export.findViewById(R.id.exportColSepSp)).setSelection(1);
		((Spinner) export.findViewById(R.id.exportDecSepSp)).setSelection(1);
		((CheckBox) export.findViewById(R.id.exportSendCb)).setChecked(true);
		((EditText) export.findViewById(R.id.exportEmailEdt)).setText("ich@example.org");
		export.findViewById(R.id.exportOkBtn).performClick();
		Uri uri = dokument("export.csv");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickerAntworten(export, uri).getAction());
		assertEquals(export.getString(R.string.admin_export_complete), dialogText());
		Intent mail = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Arrays.asList(uri), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		assertEquals("ich@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		String csv = new Scanner(new File(speicher.getBaseDir(), "export.csv")).useDelimiter("\\Z").next();
		assertTrue(csv, csv.contains("\"70,25\";\"Aral\""));

		Activity tanken = schritt2(uri, 1, 0);
		assertEquals(4, ((TableLayout) tanken.findViewById(R.id.import2PreviewTl)).getChildCount());
		shadowOf(tanken).clickMenuItem(R.id.menu_import_start);
		idle();
		assertEquals(tanken.getString(R.string.import2_msg_done, 2, 1), dialogText());
		assertEquals(zeilen(String.format(TANKEN, golf)), zeilen(String.format(TANKEN, polo)));
		// the consumption bookkeeping ran: the second full refuel counts 500 km and 35 l
		assertEquals(Arrays.asList("0|0", "500|35"), zeilen("select cast(entfernung as int),cast(vol as int) from verlauf where kat=0 and car=" + polo + " order by tsm"));

		Activity zahlungen = schritt2(uri, 1, 1);
		shadowOf(zahlungen).clickMenuItem(R.id.menu_import_start);
		idle();
		assertEquals(zahlungen.getString(R.string.import2_msg_done, 1, 2), dialogText());
		assertEquals(zeilen(String.format(ZAHLUNGEN, golf)), zeilen(String.format(ZAHLUNGEN, polo)));
		assertEquals(6, zeilen("select _id from verlauf").size());
	}

	@Test
	public void eigeneDateiOhneKopfMitAnfuehrungszeichenUndFalschemDatum() throws Exception {
		long car = einfuegen("cars", "carname", "Golf");
		long posten = einfuegen("posten", "name", "Parken");
		File f = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "eigen.csv");
		try (FileWriter w = new FileWriter(f)) {
			w.write("2024-05-01,12.5,100,0,\"a, b\"\nkein Datum,1,1,1,x\n\n2024-05-03 10:30,\"1,234.5\",200,0,\"sag \"\"hi\"\"\"\n");
		}
		Intent i = new Intent().putExtra("colSep", ',').putExtra("decSep", ".").putExtra("fileName", "eigen.csv")
				.putExtra("header", false).putExtra("car", (int) car).putExtra("cat", (int) posten);
		Activity a = Robolectric.buildActivity(ImportCsvZahlungen.class, i).setup().get();

		// without a date column nothing is imported
		Spinner datum = (Spinner) ((android.view.ViewGroup) ((TableLayout) a.findViewById(R.id.import2FelderTl)).getChildAt(0)).getChildAt(1);
		datum.setSelection(0);
		shadowOf(a).clickMenuItem(R.id.menu_import_start);
		assertEquals(a.getString(R.string.import2_msg_nodate), ShadowToast.getTextOfLatestToast());
		assertEquals(0, zeilen("select _id from verlauf").size());

		datum.setSelection(1);
		shadowOf(a).clickMenuItem(R.id.menu_import_start);
		idle();
		assertEquals(a.getString(R.string.import2_msg_done, 2, 1), dialogText());
		assertEquals(Arrays.asList("2024-05-01|12.5|100|a, b", "2024-05-03|1234.5|200|sag \"hi\""),
				zeilen("select ts,kosten,cast(tacho as int),notiz from verlauf where car=" + car + " and kat=" + posten + " order by tsm"));
	}
}
