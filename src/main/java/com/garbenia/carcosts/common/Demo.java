/*
 * Shows a dialog saying that a feature needs the paid version, naming that feature. On
 * confirmation it opens this app's store page.
 */
package com.garbenia.carcosts.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.garbenia.carcosts.R;

public class Demo {

	public static void zeigeKaufenDialog(final Activity activity, String feature) {
		// Feature keys not listed here fall back to the generic pro title as the feature name.
		int name = R.string.pro_title;
		if ("pro_currency".equals(feature))
			name = R.string.addons_conv;
		else if ("pro_sync".equals(feature))
			name = R.string.addons_sync;
		else if ("pro_gdrive".equals(feature))
			name = R.string.admin_gdrive;
		else if ("pro_reminders".equals(feature))
			name = R.string.admin_reminders;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.pro_title)
				.setMessage(activity.getString(R.string.pro_kaufenTxt, activity.getString(name)))
				.setPositiveButton(R.string.pro_storeBtn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String pkg = activity.getPackageName();
						// The market: link needs a store app. Without one,
						// ActivityNotFoundException is caught and the same package page is opened
						// as a web link instead.
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
						} catch (ActivityNotFoundException e) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
						}
					}
				})
				.setNegativeButton(R.string.dialog_nein, null)
				.show();
	}
}
