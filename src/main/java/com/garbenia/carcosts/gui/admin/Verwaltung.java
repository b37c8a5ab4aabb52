/*
 * Builds the administration menu in code as a scrolling vertical list of icon-and-label rows
 * separated by dividers. Each row opens an activity, runs its own click action, or calls
 * Demo.zeigeKaufenDialog for rows marked with a pro feature key. Two collapsible sublists are
 * built from view ids: backup uses header icon id 0 with rows 1–4, and export/import uses 100 with
 * rows 101–104. Tapping a header shows or hides rows by those computed ids. onResume sets
 * MyApp.backup, which the backup and restore rows clear before opening SelectFile.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Demo;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.db.DBZugriff;

public class Verwaltung extends Activity {
	/**
	 * Display density, set in onCreate before any getPixels call; while it is zero, getPixels
	 * returns 0 for every size.
	 */
	float scale;
	int vId = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		setTheme(Helper.getApplicationTheme());
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);


		setTitle(getString(R.string.menu_admin));

		scale = getResources().getDisplayMetrics().density;

		LinearLayout vertical = new LinearLayout(this);
		vertical.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		vertical.setLayoutParams(par);


		vertical.addView(getItemLl(R.drawable.admin_cars, R.string.admin_cars, null, CarList.class, -1, -1, null));
		vertical.addView(getDivider());
		vertical.addView(getItemLl(R.drawable.rechnung, R.string.admin_posten, null, PostenList.class, -1, -1, null));
		vertical.addView(getDivider());


		vertical.addView(getItemLl(R.drawable.addons_converter, R.string.addons_conv, null, ConvPrefs.class, -1, -1, "pro_currency"));
		vertical.addView(getDivider());



		vertical.addView(getItemLl(R.drawable.tanken, R.string.admin_tankstellen, null, TankstellenListe.class, -1, -1, null));
		vertical.addView(getDivider());

		vertical.addView(getItemLl(R.drawable.admin_reminders, R.string.admin_reminders, null, ReminderList.class, -1, -1, "pro_reminders"));
		vertical.addView(getDivider());

		vertical.addView(getItemLl(R.drawable.settings, R.string.admin_prefs, null, Einstellungen.class, -1, -1, null));
		vertical.addView(getDivider());
		// This header toggles rows 1–4 (sync, GdriveBackup, backup, restore), all of which start
		// hidden.
		vertical.addView(getSublistHeaderLl(R.string.admin_sublist_backup, 0, 4));


		// The id argument places the row in the sublist; the proFeature key makes a click call
		// Demo.zeigeKaufenDialog instead of opening SyncPrefs.
		vertical.addView(getItemLl(R.drawable.addons_sync, R.string.addons_sync, null, SyncPrefs.class, 1, -1, "pro_sync"));
		vertical.addView(getItemLl(R.drawable.admin_gdrive1, R.string.admin_gdrive, null, GdriveBackup.class, 2, -1, "pro_gdrive"));

		vertical.addView(getItemLl(R.drawable.admin_backup, R.string.admin_backup, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Refused with an error dialog only when getSafDirAsString returns "0" and the
				// standard data directory is external with no SD card present. Otherwise
				// MyApp.backup is cleared and SelectFile opens in "save" mode.
				if ((Datei.getSafDirAsString().equals("0")) && (Datei.isStdDataDirExternal() && !Datei.isSdPresent())) {
					showMessageDialog(getString(R.string.admin_msg_restore_errorSd));
				} else {
					MyApp.backup = false;
					Intent i = new Intent(Verwaltung.this, SelectFile.class);
					i.putExtra("mode", "save");
					startActivity(i);
				}
			}
		}, null, 3, -1, null));



		vertical.addView(getItemLl(R.drawable.admin_restore, R.string.admin_restore_manual, new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Same check as for backup, but SelectFile is opened with "select" mode.
				if ((Datei.getSafDirAsString().equals("0")) && (Datei.isStdDataDirExternal() && !Datei.isSdPresent())) {
					showMessageDialog(getString(R.string.admin_msg_restore_errorSd));
				} else {

					MyApp.backup = false;
					Intent i = new Intent(Verwaltung.this, SelectFile.class);
					i.putExtra("mode", "select");
					startActivity(i);
				}
			}
		}, null, 4, -1, null));

		vertical.addView(getDivider());
		// The second sublist uses 100 for the header icon and 101–104 for its rows, apart from the
		// 0–4 range, so each header's lookups find only its own rows.
		vertical.addView(getSublistHeaderLl(R.string.admin_sublist_eximport, 100, 4));
		vertical.addView(getItemLl(R.drawable.admin_export, R.string.admin_export, null, Export.class, 101, -1, null));
		vertical.addView(getItemLl(R.drawable.admin_import, R.string.admin_import, null, ImportCsv.class, 102, -1, null));
		vertical.addView(getItemLl(R.drawable.admin_export_to_ios, R.string.admin_iphoneExport, null, IphoneExport.class, 103, -1, null));
		vertical.addView(getItemLl(R.drawable.admin_import_from_ios, R.string.admin_iphoneImport, null, IphoneImport.class, 104, -1, null));



		vertical.addView(getDivider());
		vertical.addView(getItemLl(R.drawable.admin_resetdb, R.string.admin_resetdb, new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmResetDb();
			}
		}, null, -1, -1, null));

		vertical.addView(getDivider());

		ScrollView sv = new ScrollView(this);
		sv.addView(vertical);
		setContentView(sv);
	}


	/**
	 * The header row itself gets no id (-1): idBase goes to its icon, and rows are looked up as
	 * idBase + 1 up to idBase + itemCount, so callers must give those rows exactly these ids. With
	 * idBase 100 and itemCount 4, the lookups are 101, 102, 103 and 104.
	 */
	private LinearLayout getSublistHeaderLl(int resStrId, int idBase, final int itemCount) {
		LinearLayout headerItem = getItemLl(R.drawable.admin_list_expand, resStrId, null, null, -1, idBase, null);
		final int headerId = idBase;
		headerItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Becomes true if any row was visible and is now hidden; the icon switches to the
				// collapse image only when every row was turned visible.
				boolean collapsed = false;

				for (int i = 1; i <= itemCount; i++) {

					LinearLayout ll = findViewById(headerId + i);

					if (ll.getVisibility() == View.GONE) {
						ll.setVisibility(View.VISIBLE);
					} else {
						ll.setVisibility(View.GONE);
						collapsed = true;
					}
				}

				ImageView iv = findViewById(headerId);

				if (collapsed == false) {
					iv.setImageResource(R.drawable.admin_list_collapse);
				} else {
					iv.setImageResource(R.drawable.admin_list_expand);
				}
			}
		});

		return headerItem;
	}


	private LinearLayout getItemLl(int imgRes, int txtRes, OnClickListener listener, final Class<?> intentTarget, int id, int imgId, final String proFeature) {

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams parLl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int padLeft = getPixels(10);
		// Rows with an id are sublist members: they are indented 30 dp instead of 10 and hidden
		// until their header expands them.
		if (id >= 0) {
			padLeft = getPixels(30);
			ll.setId(id);
			ll.setVisibility(View.GONE);
		}

		int padRight = getPixels(1);
		int topBottom = getPixels(3);
		ll.setLayoutParams(parLl);
		ll.setPadding(padLeft, topBottom, padRight, topBottom);

		int p = getPixels(3);
		ImageView iv = new ImageView(this);
		iv.setImageResource(imgRes);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		iv.setPadding(p, p, p, p);
		int width = getPixels(40);
		int height = width;
		LinearLayout.LayoutParams par = new LinearLayout.LayoutParams(width, height);
		par.gravity = Gravity.CENTER_VERTICAL;
		iv.setLayoutParams(par);
		ll.addView(iv);

		// Only headers pass imgId, so only their labels are italic and only their icons get the id
		// the toggle looks up.
		if (imgId >= 0) {
			iv.setId(imgId);
		}


		padLeft = getPixels(10);
		padRight = getPixels(1);
		topBottom = getPixels(1);
		TextView tv = new TextView(this);


		tv.setTextSize(15);
        String txt = getString(txtRes);
		if (proFeature != null)
            txt = txt + " <b>[PRO]</b>";
        tv.setText(Html.fromHtml(txt));
		if (imgId >= 0)
			tv.setTypeface(tv.getTypeface(), Typeface.ITALIC);
		par = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		par.gravity = Gravity.CENTER_VERTICAL;

		tv.setLayoutParams(par);
		tv.setPadding(padLeft, topBottom, padRight, topBottom);
		ll.addView(tv);

		ll.setClickable(true);
		ll.setFocusable(true);

		// Uses the theme's selectableItemBackground so the row shows touch feedback.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = this.getTheme();
		theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
		ll.setBackgroundResource(typedValue.resourceId);


		// Priority is an explicit listener, then proFeature, then intentTarget; with none of them,
		// as for headers, the row gets its listener later from getSublistHeaderLl.
		if (listener != null)
			ll.setOnClickListener(listener);
		else if (proFeature != null) {
			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Demo.zeigeKaufenDialog(Verwaltung.this, proFeature);
				}
			});
		} else if (intentTarget != null) {
			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Verwaltung.this, intentTarget);
					startActivity(intent);
				}
			});
		}
		return ll;
	}


	private View getDivider() {
		View divider = new View(this);
		divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPixels(2)));
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = this.getTheme();
		theme.resolveAttribute(android.R.attr.dividerHorizontal, typedValue, true);
		divider.setBackgroundResource(typedValue.resourceId);

		return divider;
	}

	private int getPixels(int dp) {
		// Rounds dp to pixels: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px, and 30 dp at density 2 is
		// 60 px.
		return (int) (dp * scale + 0.5f);
	}


	@Override
	public void onResume() {
		super.onResume();
		// Set on every return to this screen; the backup and restore rows clear it just before
		// opening SelectFile.
		MyApp.backup = true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:
				this.finish();
				break;
		}
		// Returns true for every item, so the call never reaches the superclass.
		return true;
	}


	/**
	 * Both the OK button and cancelling only close the dialog.
	 */
	private void showMessageDialog(String msg) {
		Resources res = this.getResources();
		final String title = res.getString(R.string.admin_msg);

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						return;
					}
				})
				.show();
	}


	private void confirmResetDb() {
		Resources res = this.getResources();
		final String title = res.getString(R.string.admin_msg_resetdb_title);
		final String msg = res.getString(R.string.admin_msg_resetdb_txt);

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(getResources().getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Deletes the database file and has DBZugriff reload it. It then stores
						// syncMode "off", resets the selected car to 0 and saves that before
						// confirming.
						MyApp.appCtx.deleteDatabase("carcosts.db");
						DBZugriff zugriff = new DBZugriff(MyApp.getAppCtx());
						zugriff.reloadDatabase();


						SharedPreferences.Editor editor = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
						editor.putString("syncMode", "off");
						editor.commit();

						//Voreinstellungen löschen
						MyApp.selectedCarId = 0;
						Helper.saveStdCar();


						showMessageDialog(getString(R.string.admin_msg_resetcomplete));
						return;
					}
				})
				.setNegativeButton(getResources().getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						return;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						return;
					}
				})
				.show();
	}


}
