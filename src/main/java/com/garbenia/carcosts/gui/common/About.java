package com.garbenia.carcosts.gui.common;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

/** Zeigt Name und Version der App */
public class About extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.about_title));
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		int p = (int) (10 * getResources().getDisplayMetrics().density);
		ll.setPadding(p, p, p, p);
		TextView name = new TextView(this);
		name.setTextSize(22);
		name.setText(getString(R.string.app_name));
		ll.addView(name);
		TextView ver = new TextView(this);
		ver.setText(getString(R.string.about_version, version));
		ll.addView(ver);
		TextView txt = new TextView(this);
		txt.setText(getString(R.string.about_text));
		ll.addView(txt);
		setContentView(ll);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
