package com.garbenia.carcosts.admin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.gui.admin.Einstellungen;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen: data folder through the storage access framework, theme. */
@RunWith(RobolectricTestRunner.class)
public class EinstellungenTest extends AdminTestBasis {

	/** Taps the settings row of this key. */
	static void tippen(PreferenceActivity a, String key) {
		ListView lv = a.getListView();
		ListAdapter ad = lv.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (ad.getItem(i) instanceof Preference && key.equals(((Preference) ad.getItem(i)).getKey()))
				lv.performItemClick(null, i, 0);
		idle();
	}

	/** Answers the folder picker the screen started with this tree. */
	static void ordnerWaehlen(Activity a, Uri tree) {
		Intent anfrage = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, anfrage.getAction());
		shadowOf(a).receiveResult(anfrage, Activity.RESULT_OK, new Intent().setData(tree));
		idle();
	}

	@Test
	public void datenordnerWaehlenGibtZugriff() {
		assertFalse(Datei.safHasPermission());
		Einstellungen e = Robolectric.buildActivity(Einstellungen.class).setup().get();
		assertEquals(e.getString(R.string.prefs_saf_dir_notset_value), e.findPreference("saf_dir").getSummary());
		tippen(e, "saf_dir");
		ordnerWaehlen(e, LocalDocumentsProvider.treeUri(""));
		assertEquals(LocalDocumentsProvider.treeUri("").toString(), Helper.getPref("saf_dir", "0"));
		assertTrue(Datei.safHasPermission());
	}

	@Test
	public void neuerDatenordnerUebernimmtSicherungenUndFotos() throws Exception {
		File alt = new File(speicher.getBaseDir(), "alt/carcosts");
		new File(alt, "backup").mkdirs();
		new File(alt, "photos").mkdirs();
		for (String f : new String[] { "backup/ccbk-1.db", "photos/IMG_1.jpg", "photos/PDF_2.pdf", "photos/notiz.txt" })
			try (FileOutputStream out = new FileOutputStream(new File(alt, f))) {
				out.write(f.getBytes());
			}
		new File(speicher.getBaseDir(), "neu").mkdirs();
		Helper.savePref("saf_dir", LocalDocumentsProvider.treeUri("alt").toString(), true);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Einstellungen e = Robolectric.buildActivity(Einstellungen.class).setup().get();
		tippen(e, "saf_dir");
		ordnerWaehlen(e, LocalDocumentsProvider.treeUri("neu"));
		File neu = new File(speicher.getBaseDir(), "neu/carcosts");
		assertTrue(new File(neu, "backup/ccbk-1.db").isFile());
		assertTrue(new File(neu, "photos/IMG_1.jpg").isFile());
		assertTrue(new File(neu, "photos/PDF_2.pdf").isFile());
		assertFalse(new File(neu, "photos/notiz.txt").exists());
		assertEquals(e.getString(R.string.prefs_saf_dir_copied), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void themaAendertAppTheme() {
		assertEquals(R.style.CustomTheme_Light, Helper.getApplicationTheme());
		Einstellungen e = Robolectric.buildActivity(Einstellungen.class).setup().get();
		tippen(e, "themes");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("dark", Helper.getPref("themes", ""));
		assertEquals(R.style.CustomTheme, Helper.getApplicationTheme());
	}
}
