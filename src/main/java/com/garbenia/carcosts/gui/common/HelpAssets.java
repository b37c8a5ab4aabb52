/*
 * Shows an asset file, named by the content extra and read via Helper.readAssetText, as HTML in a
 * WebView on a transparent background.
 */
package com.garbenia.carcosts.gui.common;

import android.os.Bundle;
import android.webkit.WebView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

public class HelpAssets extends BasisActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_help);
		WebView wv = new WebView(this);
		wv.setBackgroundColor(0);
		wv.loadDataWithBaseURL(null, Helper.readAssetText(getIntent().getStringExtra("content")), "text/html", "utf-8", null);
		setContentView(wv);
	}
}
