package com.garbenia.carcosts.gui.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

/** Zeigt einen Hilfetext aus den Assets (Extra "content", z.B. "help" oder "sync_info") */
public class HelpAssets extends BasisActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
}
