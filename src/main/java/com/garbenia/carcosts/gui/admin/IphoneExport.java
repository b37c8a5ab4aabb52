/*
 * Shows an explanatory text and one button; the button opens the system picker to create a
 * document, and when the user returns with a target, the app database is written there. The title,
 * text and picker intent come from the package-private hooks titel, text and dokumentWaehlen,
 * which onCreate and onClick call, so a subclass can reuse the whole screen by overriding them and
 * onActivityResult.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

/** Die Datenbank für die iPhone-Version */
public class IphoneExport extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created afterwards.
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iphone);
		setTitle(titel());
		((TextView) findViewById(R.id.iphoneTextTv)).setText(text());
		findViewById(R.id.iphoneFileBtn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The request code is not checked in onActivityResult.
		startActivityForResult(dokumentWaehlen(), 1);
	}

	int titel() {
		return R.string.admin_iphoneExport;
	}

	int text() {
		return R.string.iphone_export_text;
	}

	Intent dokumentWaehlen() {
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(MyApp.MIMETYPE_BACKUP);
		// Only a suggested file name; the user can change it in the picker.
		intent.putExtra(Intent.EXTRA_TITLE, "carcosts.db");
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			// A return value of 0 counts as success; any other value shows the error dialog and
			// keeps the screen open.
			if (Datei.writeDBToNewDocumentFile(data.getData()) == 0)
				showMessage(this, getString(R.string.admin_msg_backup));
			else
				Helper.showMessageDialog(this, getString(R.string.admin_msg_backup_errorUnknown));
		}
	}

	/** Meldung; OK schließt den Bildschirm */
	static void showMessage(final Activity act, String msg) {
		new AlertDialog.Builder(act)
				.setTitle(R.string.admin_msg)
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						act.finish();
					}
				})
				.show();
	}
}
