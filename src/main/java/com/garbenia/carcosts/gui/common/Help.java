/*
 * Shows a help text as HTML in a dialog-themed window: the text comes from the content extra or,
 * when a clip extra is given, from the string resource for that clip, and it is wrapped in a body
 * with 13px white text and passed through Helper.replaceHelpstringCss.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

public class Help extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getDialogThemeWithTitle());
		super.onCreate(savedInstanceState);
		setTitle(R.string.menu_help);
		String html = getIntent().getStringExtra("content");
		String clip = getIntent().getStringExtra("clip");
		if (clip != null)
			html = getString(getClipText(clip));
		WebView wv = new WebView(this);
		wv.setId(R.id.helpWv);
		// Color 0 is fully transparent, so the window background shows through.
		wv.setBackgroundColor(0);
		setContentView(wv);
		wv.loadDataWithBaseURL("file:///android_asset/", Helper.replaceHelpstringCss(
				"<html><body style=\"font-size:13px;color:white;\">" + html + "</body></html>"), "text/html", "utf-8", null);
	}

	private static int getClipText(String clip) {
		if (clip.equals("stat_kostenmode_toggle"))
			return R.string.help_stat_kostenmode_toggle;
		if (clip.equals("export"))
			return R.string.help_export;
		// Any other clip name falls back to the help_import1 text.
		return R.string.help_import1;
	}
}
