/*
 * Base activity that applies the app theme before the view is created, shows the up arrow when
 * there is an action bar, and closes the screen when it is pressed.
 */
package com.garbenia.carcosts.gui.common;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import com.garbenia.carcosts.common.Helper;

public abstract class BasisActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		// Every item is reported as handled, not only home.
		return true;
	}
}
