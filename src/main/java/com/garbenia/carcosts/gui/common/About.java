/*
 * Builds the about screen in code: app name in large text, the installed version name and the
 * about text in a padded vertical layout.
 */
package com.garbenia.carcosts.gui.common;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;

public class About extends BasisActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.about_title);
		String version = "";
		try {
			// If the package lookup fails, the version stays empty.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// 10 dp converted to pixels; at density 2.0 this is 20 px.
		int p = (int) (10 * getResources().getDisplayMetrics().density);
		ll.setPadding(p, p, p, p);
		TextView name = new TextView(this);
		name.setTextSize(22);
		name.setText(R.string.app_name);
		ll.addView(name);
		TextView ver = new TextView(this);
		ver.setText(getString(R.string.about_version, version));
		ll.addView(ver);
		TextView txt = new TextView(this);
		txt.setText(R.string.about_text);
		ll.addView(txt);
		setContentView(ll);
	}
}
