package com.garbenia.carcosts.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import androidx.documentfile.provider.DocumentFile;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.core.AppStart;
import com.garbenia.carcosts.gui.admin.Verwaltung;
import com.garbenia.carcosts.stubs.LocalDocumentsProvider;

import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Data, device storage and dialog helpers shared by the backup tests. */
public abstract class BackupTestBasis extends AppStart {

	LocalDocumentsProvider speicher;

	@Before
	public void basis() {
		// the device's shared storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		speicher = speicherEinrichten();
	}

	static void dialogJa() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A new document in the device storage, as a create-document picker hands it back. */
	static Uri dokument(String name) {
		return DocumentFile.fromTreeUri(MyApp.getAppCtx(), LocalDocumentsProvider.treeUri(""))
				.createFile("application/octet-stream", name).getUri();
	}

	/** Answers the picker the activity started last with the document uri; returns the request. */
	static Intent pickerAntworten(Activity a, Uri uri) {
		Intent anfrage = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(anfrage, Activity.RESULT_OK, new Intent().setData(uri));
		idle();
		return anfrage;
	}

	private Verwaltung verwaltung;
	private Activity host;

	/** The started app (launcher activity), with what it opened on top left aside. */
	Activity host() throws Exception {
		if (host == null) {
			host = AppStart.starten().get();
			while (shadowOf(host).getNextStartedActivity() != null) ;
		}
		return host;
	}

	/** A refuel of today entered through the history tab's menu and the refuel editor. */
	void tanken(String tacho, String vol, String kosten) throws Exception {
		shadowOf(host()).clickMenuItem(R.id.menu_verlauf_add_tanken);
		idle();
		Activity e = starten(shadowOf(host).getNextStartedActivity());
		((EditText) e.findViewById(R.id.tankenTachoEdt)).setText(tacho);
		((EditText) e.findViewById(R.id.tankenVolEdt)).setText(vol);
		((EditText) e.findViewById(R.id.tankenKostenEdt)).setText(kosten);
		shadowOf(e).clickMenuItem(R.id.menu_verlauf_edit_save);
		idle();
	}

	/** The admin menu of the started app (opened once), its sublists unfolded. */
	Verwaltung verwaltung() throws Exception {
		if (verwaltung == null) {
			shadowOf(host()).clickMenuItem(R.id.menu_verlauf_admin);
			verwaltung = (Verwaltung) starten(shadowOf(host).getNextStartedActivity());
			((android.view.View) verwaltung.findViewById(0).getParent()).performClick();
			((android.view.View) verwaltung.findViewById(100).getParent()).performClick();
		}
		return verwaltung;
	}

	/** Taps the admin row with this id; returns the screen it opens. */
	Activity verwaltungZeile(int zeile) throws Exception {
		verwaltung().findViewById(zeile).performClick();
		idle();
		Intent next = shadowOf(verwaltung).getNextStartedActivity();
		return next == null ? verwaltung : starten(next);
	}
}
