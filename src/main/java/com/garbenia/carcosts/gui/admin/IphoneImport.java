/*
 * Reuses the export screen to replace the app data with a database the user picks. The chosen
 * document is first copied to a temporary file, then checked as a database, and restore() runs
 * only after the user confirms; a failure at any step shows an error dialog and leaves the screen
 * open. After a successful restore the screen closes on OK, unless a saved Dropbox refresh token
 * exists, in which case the sync-off message is shown instead.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

/** Ersetzt die Daten durch eine Datenbank von der iPhone-Version */
public class IphoneImport extends IphoneExport {

	int titel() {
		return R.string.admin_iphoneImport;
	}

	int text() {
		return R.string.iphone_import_text;
	}

	Intent dokumentWaehlen() {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		// Any type is accepted here because the content is checked as a database after copying.
		intent.setType("*/*");
		return intent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker or a result without a URI does nothing.
		if (resultCode != RESULT_OK || data == null || data.getData() == null)
			return;
		if (!Datei.copyFileFromContentResolver(data.getData(), MyApp.TEMP_DB_NAME))
			Helper.showMessageDialog(this, getString(R.string.admin_msg_restore_errorUnknown));
		else if (!Datei.isValidDatabase(getFilesDir().getAbsolutePath() + "/" + MyApp.TEMP_DB_NAME))
			Helper.showMessageDialog(this, getString(R.string.admin_msg_file_nodb));
		else
			new AlertDialog.Builder(this)
					.setTitle(R.string.admin_msg_restore_title)
					.setMessage(R.string.admin_msg_restore)
					.setPositiveButton(R.string.dialog_ja, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							restore();
						}
					})
					.setNegativeButton(R.string.dialog_nein, null)
					.show();
	}

	private void restore() {
		// Any nonzero result is treated as failure.
		if (Datei.restoreDatabase(MyApp.TEMP_DB_NAME) != 0) {
			Helper.showMessageDialog(this, getString(R.string.admin_msg_restore_errorUnknown));
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.admin_msg)
				.setMessage(R.string.admin_msg_restore_complete)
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
