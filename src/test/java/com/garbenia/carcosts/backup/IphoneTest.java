package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The iPhone export and import rows of the admin menu round-trip the database. */
@RunWith(RobolectricTestRunner.class)
public class IphoneTest extends BackupTestBasis {

	@Test
	public void exportDannImportBringtDieDatenZurueck() throws Exception {
		einfuegen("cars", "carname", "Golf");
		einfuegen("verlauf", "car", 1, "ts", "2024-03-01", "kosten", 12);
		List<String> vorher = zeilen("select carname from cars union all select ts||kosten from verlauf");
		Activity export = verwaltungZeile(103);
		export.findViewById(R.id.iphoneFileBtn).performClick();
		Uri uri = dokument("carcosts.db");
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, pickerAntworten(export, uri).getAction());
		assertEquals(export.getString(R.string.admin_msg_backup), dialogText());

		einfuegen("cars", "carname", "Polo");
		Activity imp = verwaltungZeile(104);
		imp.findViewById(R.id.iphoneFileBtn).performClick();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pickerAntworten(imp, uri).getAction());
		dialogJa();
		assertEquals(imp.getString(R.string.admin_msg_restore_complete), dialogText());
		assertEquals(vorher, zeilen("select carname from cars union all select ts||kosten from verlauf"));

		// a file that is no database is refused and the data stay
		Uri text = dokument("notiz.txt");
		try (OutputStream out = MyApp.getAppCtx().getContentResolver().openOutputStream(text)) {
			out.write("hello".getBytes());
		}
		imp.findViewById(R.id.iphoneFileBtn).performClick();
		pickerAntworten(imp, text);
		assertEquals(imp.getString(R.string.admin_msg_file_nodb), dialogText());
		assertEquals(vorher, zeilen("select carname from cars union all select ts||kosten from verlauf"));
	}
}
