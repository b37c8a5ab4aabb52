/*
 * Drives the admin screen of the started app through backup to the data folder, CSV export and
 * re-import, import of a hand-written CSV, the iPhone database export and import, and the database
 * reset. Each test enters data through `einfuegen` or the note screen and opens an admin row. It
 * answers pickers and confirmation dialogs as a user would, then compares table rows before and
 * after with `zeilen`. The `basis` setup stores the sync mode `startPause` first. Restore and
 * reset tests can then see it switched to "off".
 */
package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.admin.ImportCsvZahlungen;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore, CSV export and import, iPhone export and import, reset: from the admin menu of the started app. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest extends AppStart {

	/**
	 * Cars and notes in one column, so one comparison covers both tables; `union all` keeps
	 * duplicates, so a doubled row after restore would show.
	 */
	private static final String DATEN = "select carname from cars union all select notiz from verlauf";
	private Activity host;
	private Activity verwaltung;

	@Before
	public void basis() {
		// A sync mode other than "off" is stored so that restore and reset can be seen to turn it
		// off.
		Helper.savePref("syncMode", "startPause", true);
		host = starten().get();
		shadowOf(host).clickMenuItem(R.id.menu_verlauf_admin);
		// The admin screen runs as its own activity, started from the menu item of the host.
		verwaltung = starten(shadowOf(host).getNextStartedActivity());
		((ViewGroup) verwaltung.findViewById(0).getParent()).performClick();
		((ViewGroup) verwaltung.findViewById(100).getParent()).performClick();
	}

	/** A new document in the device storage, as a picker hands it back. */
	private static Uri dokument(String name) {
		// Creates the file in the root of the local documents tree, which the backup and iPhone
		// tests also reach as files under `speicher.getBaseDir()`.
		return DocumentFile.fromTreeUri(MyApp.getAppCtx(), LocalDocumentsProvider.treeUri(""))
				.createFile("application/octet-stream", name).getUri();
	}

	private static void pickerAntworten(Activity a, Uri uri) {
		// Feeds the URI back as the result of the picker the activity last started.
		antworten(a, new Intent().setData(uri));
	}

	/**
	 * Clicks the admin row with that view id and starts the activity it launched; the `idle()`
	 * lets the click's posted work run before the started intent is read.
	 */
	private Activity verwaltungZeile(int zeile) {
		verwaltung.findViewById(zeile).performClick();
		idle();
		return starten(shadowOf(verwaltung).getNextStartedActivity());
	}

	/** A car, and a note entered through the app; returns DATEN. */
	private List<String> datenAnlegen() {
		einfuegen("cars", "carname", "Golf");
		notizEingeben(host, "Oil change");
		return zeilen(DATEN);
	}

	@Test
	public void sicherungImDatenordnerZurueckholenLoeschen() {
		// Points the data folder at the root of the local documents tree, so the backup lands in
		// `carcosts/backup` under the base dir, as checked below.
		Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("").toString(), true);
		List<String> vorher = datenAnlegen();
		Activity speichern = verwaltungZeile(3);
		((EditText) speichern.findViewById(R.id.fileNameEdt)).setText("meine");
		((CheckBox) speichern.findViewById(R.id.fileSendCb)).setChecked(true);
		shadowOf(speichern).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
		assertEquals(speichern.getString(R.string.admin_msg_backup), dialogText());
		// The name typed into `fileNameEdt` becomes the file name with `.db` appended.
		File datei = new File(speicher.getBaseDir(), "carcosts/backup/meine.db");
		assertTrue(datei.isFile());
		// With the send box ticked, a chooser is started whose inner intent carries the backup
		// file as its first stream.
		Intent mail = shadowOf(speichern).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString().endsWith("meine.db"));

		// A car added after the backup must be gone once the backup is restored.
		einfuegen("cars", "carname", "Neu");
		Activity holen = verwaltungZeile(4);
		((ListView) holen.findViewById(R.id.fileLv)).performItemClick(null, 0, 0);
		idle();
		ja();
		assertEquals(holen.getString(R.string.admin_msg_restore_complete), dialogText());
		// The rows equal the state at backup time: "Golf" and the note, without "Neu".
		assertEquals(vorher, zeilen(DATEN));
		assertEquals("off", Helper.getPref("syncMode", ""));

		// Row 3 again, now used to delete the backup named "meine" after a confirmation.
		Activity loeschen = verwaltungZeile(3);
		((EditText) loeschen.findViewById(R.id.fileNameEdt)).setText("meine");
		shadowOf(loeschen).clickMenuItem(R.id.menu_verlauf_edit_delete);
		idle();
		ja();
		assertFalse(datei.exists());
	}

	@Test
	public void exportierteDateiKommtFuerEinAnderesAutoZurueck() {
		// Two cars with the same fuel type, so the rows exported from Golf can be imported into
		// Polo.
		long golf = einfuegen("cars", "carname", "Golf", "sprit", 1);
		long polo = einfuegen("cars", "carname", "Polo", "sprit", 1);
		long aral = einfuegen("tankstellen", "name", "Aral");
		// The note holds a semicolon and a space, and must come back unchanged through export and
		// import.
		einfuegen("verlauf", "car", golf, "kat", 0, "sprit", 1, "ts", "2024-01-10", "tsm", 1704880000000L, "tacho", 1000,
				"vol0", 40.5, "kosten", 70.25, "tankstelle", aral, "notiz", "erste; voll");
		einfuegen("verlauf", "car", golf, "kat", 0, "sprit", 1, "ts", "2024-02-10", "tsm", 1707560000000L, "tacho", 1500,
				"vol0", 35, "kosten", 60);

		Activity export = verwaltungZeile(101);
		((Spinner) export.findViewById(R.id.exportColSepSp)).setSelection(1);
		((Spinner) export.findViewById(R.id.exportDecSepSp)).setSelection(1);
		((CheckBox) export.findViewById(R.id.exportSendCb)).setChecked(true);
		export.findViewById(R.id.exportOkBtn).performClick();
		Uri uri = dokument("export.csv");
		// The export is written only after the save picker answers; the finished dialog is checked
		// next.
		pickerAntworten(export, uri);
		assertEquals(export.getString(R.string.admin_export_complete), dialogText());
		Intent mail = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(List.of(uri), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		// The file just exported is read back with the same separator choices.
		Activity importCsv = verwaltungZeile(102);
		importCsv.findViewById(R.id.importSelectFileBtn).performClick();
		pickerAntworten(importCsv, uri);
		((Spinner) importCsv.findViewById(R.id.importColSepSp)).setSelection(1);
		((Spinner) importCsv.findViewById(R.id.importDecSepSp)).setSelection(1);
		((Spinner) importCsv.findViewById(R.id.importCarSp)).setSelection(1);
		shadowOf(importCsv).clickMenuItem(R.id.menu_import_continue);
		Activity schritt2 = starten(shadowOf(importCsv).getNextStartedActivity());
		shadowOf(schritt2).clickMenuItem(R.id.menu_import_start);
		idle();
		String tanken = "select ts,kosten,tacho,vol0,tankstelle,notiz from verlauf where car=";
		// Every fuel field of Polo's imported rows matches Golf's rows, row for row.
		assertEquals(zeilen(tanken + golf), zeilen(tanken + polo));
		// the consumption bookkeeping ran
		assertEquals(List.of("0|0", "500|35"), zeilen("select cast(entfernung as int),cast(vol as int) from verlauf where car=" + polo + " order by tsm"));
	}

	@Test
	public void eigeneDateiOhneKopfMitAnfuehrungszeichenUndFalschemDatum() throws Exception {
		// The car and payment category come in as intent extras, so the import skips its first
		// step.
		long car = einfuegen("cars", "carname", "Golf");
		long posten = einfuegen("posten", "name", "Parken");
		// The first line has no valid date and the second is empty, so only the third is imported;
		// its quoted cost uses a thousands comma and its note has doubled quotes.
		Files.writeString(new File(MyApp.getAppCtx().getFilesDir(), "eigen.csv").toPath(),
				"kein Datum,1,1,1,x\n\n2024-05-03 10:30,\"1,234.5\",200,0,\"sag \"\"hi\"\", b\"\n");
		Intent i = new Intent(MyApp.getAppCtx(), ImportCsvZahlungen.class).putExtra("colSep", ',').putExtra("decSep", ".").putExtra("fileName", "eigen.csv")
				.putExtra("header", false).putExtra("car", (int) car).putExtra("cat", (int) posten);
		Activity a = starten(i);

		// without a date column nothing is imported
		Spinner datum = (Spinner) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.import2FelderTl)).getChildAt(0)).getChildAt(1);
		// Spinner of the first field row; position 0 leaves the date unassigned.
		datum.setSelection(0);
		shadowOf(a).clickMenuItem(R.id.menu_import_start);
		assertEquals(a.getString(R.string.import2_msg_nodate), ShadowToast.getTextOfLatestToast());

		datum.setSelection(1);
		shadowOf(a).clickMenuItem(R.id.menu_import_start);
		idle();
		assertEquals(a.getString(R.string.import2_msg_done, 1, 1), dialogText());
		// "1,234.5" became 1234.5, the time of day was dropped from `ts`, and the doubled quotes
		// became single ones.
		assertEquals(List.of("2024-05-03|1234.5|200|sag \"hi\", b"), zeilen("select ts,kosten,cast(tacho as int),notiz from verlauf"));
	}

	@Test
	public void iphoneExportDannImportBringtDieDatenZurueck() throws Exception {
		List<String> vorher = datenAnlegen();
		// Row 103 exports the database to a file the picker names; row 104 imports one.
		Activity export = verwaltungZeile(103);
		export.findViewById(R.id.iphoneFileBtn).performClick();
		Uri uri = dokument("carcosts.db");
		pickerAntworten(export, uri);
		assertEquals(export.getString(R.string.admin_msg_backup), dialogText());

		// "Polo" is added after the export, so the import must replace the data, not add to it.
		einfuegen("cars", "carname", "Polo");
		Activity imp = verwaltungZeile(104);
		imp.findViewById(R.id.iphoneFileBtn).performClick();
		pickerAntworten(imp, uri);
		ja();
		assertEquals(vorher, zeilen(DATEN));

		// a file that is no database is refused
		Uri text = dokument("notiz.txt");
		// The document created above is this file under the base dir; "hello" is not a database.
		Files.writeString(new File(speicher.getBaseDir(), "notiz.txt").toPath(), "hello");
		imp.findViewById(R.id.iphoneFileBtn).performClick();
		pickerAntworten(imp, text);
		assertEquals(imp.getString(R.string.admin_msg_file_nodb), dialogText());
	}

	@Test
	public void zuruecksetzenLeertDieTabellen() {
		datenAnlegen();
		// A selected car must be cleared by the reset.
		MyApp.selectedCarId = 1;
		List<String> tabellen = zeilen("select name from sqlite_master order by name");

		verwaltungZeile(verwaltung, "Reset database");
		ja();
		assertEquals(verwaltung.getString(R.string.admin_msg_resetcomplete), dialogText());

		// The reset empties tables but keeps the same set of tables in the schema.
		assertEquals(tabellen, zeilen("select name from sqlite_master order by name"));
		assertEquals(List.of(), zeilen(DATEN));
		assertEquals("off", Helper.getPref("syncMode", ""));
		assertEquals(0, MyApp.selectedCarId);
	}
}
