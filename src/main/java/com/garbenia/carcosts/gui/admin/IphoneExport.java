package com.garbenia.carcosts.gui.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

/**
 * Writes this app's database to a document the user picks, for the version on the other phone.
 */
public class IphoneExport extends Activity {

	private static final int SAVE_REQUEST_CODE = 992;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iphone);
		setTitle(getString(R.string.admin_iphoneExport));
		((TextView) findViewById(R.id.iphoneTextTv)).setText(R.string.iphone_export_text);
		findViewById(R.id.iphoneFileBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType(MyApp.MIMETYPE_BACKUP);
				intent.putExtra(Intent.EXTRA_TITLE, "carcosts.db");
				startActivityForResult(intent, SAVE_REQUEST_CODE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == SAVE_REQUEST_CODE && data != null && data.getData() != null) {
			Uri uri = data.getData();
			if (Datei.writeDBToNewDocumentFile(uri) == 0)
				showMessage(this, getString(R.string.admin_msg_backup), true);
			else
				showMessage(this, getString(R.string.admin_msg_backup_errorUnknown), false);
		}
	}

	/** Message as SelectFile shows it; after a success OK closes the screen. */
	static void showMessage(final Activity act, String msg, final boolean finish) {
		new AlertDialog.Builder(act)
				.setTitle(act.getString(R.string.admin_msg))
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (finish) act.finish();
					}
				})
				.show();
	}
}
