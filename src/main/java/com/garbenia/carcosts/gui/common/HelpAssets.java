package com.garbenia.carcosts.gui.common;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

/** Zeigt einen Hilfetext aus den Assets (Extra "content", z.B. "help" oder "sync_info") */
public class HelpAssets extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		String content = "help";
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("content") != null)
			content = extras.getString("content");
		setTitle(getString(R.string.menu_help));
		WebView wv = new WebView(this);
		wv.setBackgroundColor(0);
		wv.loadDataWithBaseURL(null, Helper.readAssetText(content), "text/html", "utf-8", null);
		setContentView(wv);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}
}
