package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backup and restore from the admin menu (SelectFile), with and without a data folder. */
@RunWith(RobolectricTestRunner.class)
public class SicherungTest extends BackupTestBasis {

	private static final String DATEN = "select carname from cars union all select ts||'/'||kosten||'/'||vol0 from verlauf";
	private List<String> vorher;

	/** A car and, entered in the refuel editor of the started app, a refuel. */
	private void datenAnlegen() throws Exception {
		Helper.savePref("syncMode", "startPause", true);
		einfuegen("cars", "carname", "Golf");
		tanken("1200", "40", "55.5");
		vorher = zeilen(DATEN);
		assertEquals(2, vorher.size());
	}

	private void aendern() {
		einfuegen("cars", "carname", "Neu");
		einfuegen("verlauf", "car", 2, "ts", "2024-04-01", "kosten", 9);
	}

	@Test
	public void sicherungImDatenordnerAendernZurueckholenLoeschen() throws Exception {
		Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("").toString(), true);
		datenAnlegen();
		Activity speichern = verwaltungZeile(3);
		((EditText) speichern.findViewById(R.id.fileNameEdt)).setText("meine");
		((CheckBox) speichern.findViewById(R.id.fileSendCb)).setChecked(true);
		((EditText) speichern.findViewById(R.id.fileEmailEdt)).setText("ich@example.org");
		shadowOf(speichern).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
		assertEquals(speichern.getString(R.string.admin_msg_backup), dialogText());
		File datei = new File(speicher.getBaseDir(), "carcosts/backup/meine.db");
		assertTrue(datei.isFile());
		// handed to a mail app with the backup attached
		Intent mail = shadowOf(speichern).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		ArrayList<Uri> anhang = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertTrue(anhang.get(0).toString().endsWith("meine.db"));
		assertEquals("ich@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		aendern();
		Activity holen = verwaltungZeile(4);
		ListView liste = holen.findViewById(R.id.fileLv);
		assertEquals(1, liste.getAdapter().getCount());
		assertTrue(liste.getAdapter().getItem(0).toString().contains("meine"));
		liste.performItemClick(null, 0, 0);
		idle();
		dialogJa();
		assertEquals(holen.getString(R.string.admin_msg_restore_complete), dialogText());
		assertEquals(vorher, zeilen(DATEN));
		assertEquals("off", Helper.getPref("syncMode", ""));
		assertEquals(0, MyApp.selectedCarId);

		Activity loeschen = verwaltungZeile(3);
		((EditText) loeschen.findViewById(R.id.fileNameEdt)).setText("meine");
		shadowOf(loeschen).clickMenuItem(R.id.menu_verlauf_edit_delete);
		idle();
		dialogJa();
		assertFalse(datei.exists());
	}

	@Test
	public void ohneDatenordnerSchreibtUndLiestDerPicker() throws Exception {
		datenAnlegen();
		Activity speichern = verwaltungZeile(3);
		Switch picker = speichern.findViewById(R.id.selectDirSwitch);
		assertTrue(picker.isChecked());
		assertFalse(picker.isEnabled());
		((EditText) speichern.findViewById(R.id.fileNameEdt)).setText("extern");
		shadowOf(speichern).clickMenuItem(R.id.menu_verlauf_edit_save);
		Uri uri = dokument("extern.db");
		Intent anfrage = pickerAntworten(speichern, uri);
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, anfrage.getAction());
		assertEquals("extern.db", anfrage.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals(speichern.getString(R.string.admin_msg_backup), dialogText());

		aendern();
		Activity holen = verwaltungZeile(4);
		holen.findViewById(R.id.fileOpenSaveBtn).performClick();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerAntworten(holen, uri).getAction());
		dialogJa();
		assertEquals(vorher, zeilen(DATEN));
	}

	@Test
	public void eineDateiOhneDatenbankWirdGemeldet() throws Exception {
		Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("").toString(), true);
		datenAnlegen();
		File ordner = new File(speicher.getBaseDir(), "carcosts/backup");
		ordner.mkdirs();
		try (FileWriter w = new FileWriter(new File(ordner, "kaputt.db"))) {
			w.write("no database");
		}
		Activity holen = verwaltungZeile(4);
		((ListView) holen.findViewById(R.id.fileLv)).performItemClick(null, 0, 0);
		idle();
		assertEquals(holen.getString(R.string.admin_msg_file_nodb), dialogText());
		assertEquals(vorher, zeilen(DATEN));
	}
}
