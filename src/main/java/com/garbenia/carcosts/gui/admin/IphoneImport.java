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
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

/**
 * Reads a database file written by the version on the other phone (or by IphoneExport) and, after
 * the confirmation, replaces the data with it.
 */
public class IphoneImport extends Activity {

	private static final int OPEN_REQUEST_CODE = 991;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iphone);
		setTitle(getString(R.string.admin_iphoneImport));
		((TextView) findViewById(R.id.iphoneTextTv)).setText(R.string.iphone_import_text);
		findViewById(R.id.iphoneFileBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");
				startActivityForResult(intent, OPEN_REQUEST_CODE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || requestCode != OPEN_REQUEST_CODE || data == null || data.getData() == null)
			return;
		if (!Datei.copyFileFromContentResolver(data.getData(), MyApp.TEMP_DB_NAME))
			IphoneExport.showMessage(this, getString(R.string.admin_msg_restore_errorUnknown), false);
		else if (!Datei.isValidDatabase(getFilesDir().getAbsolutePath() + "/" + MyApp.TEMP_DB_NAME))
			IphoneExport.showMessage(this, getString(R.string.admin_msg_file_nodb), false);
		else
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.admin_msg_restore_title))
					.setMessage(getString(R.string.admin_msg_restore))
					.setPositiveButton(getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							restore();
						}
					})
					.setNegativeButton(getString(R.string.dialog_nein), null)
					.show();
	}

	private void restore() {
		if (Datei.restoreDatabase(MyApp.TEMP_DB_NAME) != 0) {
			IphoneExport.showMessage(this, getString(R.string.admin_msg_restore_errorUnknown), false);
			return;
		}
		// as in SelectFile: after OK the note that sync is off, when Dropbox was linked
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.admin_msg))
				.setMessage(getString(R.string.admin_msg_restore_complete))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (Dropbox2.hasSavedRefreshToken(IphoneImport.this))
							Helper.showSyncOffMsg(IphoneImport.this);
						else
							finish();
					}
				})
				.show();
	}
}
