/*
 * Prints HTML passed in the intent extra "html". The activity loads that HTML into a WebView it
 * creates. When the page has finished loading, it hands the WebView's print adapter to the system
 * PrintManager under a job name built from two string resources.
 */
package com.garbenia.carcosts.gui.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Helper;

public class PrintActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the window is created with it.
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		final WebView wv = new WebView(this);
		wv.setId(R.id.printWv);
		setContentView(wv);
		// Printing waits for onPageFinished because the print adapter renders the WebView's
		// current content, which is empty until loading completes.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				drucken(view);
			}
		});
		// With the asset base URL, relative references in the HTML resolve against the app's
		// assets folder.
		wv.loadDataWithBaseURL("file:///android_asset/", getIntent().getStringExtra("html"), "text/html", "utf-8", null);
	}

	void drucken(WebView view) {
		PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		String jobName = getString(R.string.app_name) + " " + getString(R.string.print_job);
		printManager.print(jobName, view.createPrintDocumentAdapter(jobName), null);
	}
}
