/*
 * Shows the Dropbox sync settings screen. It connects or disconnects the account and stores the
 * chosen sync mode under "syncMode" in the app's preferences. It also starts a manual Sync and
 * shows the last sync time from the sync table. initDropbox runs in onCreate and onResume and
 * builds the client from a saved refresh token, or after an OAuth flow this screen started.
 * setLoggedIn then enables or disables the controls to match. setTs reads last_sync and plh0 to
 * choose which of the reset and restore buttons to show, and a "syncCompleted" broadcast reruns it
 * while the screen is resumed.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.common.Sync;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.util.Calendar;

public class SyncPrefs extends Activity {

	/**
	 * Whether a Dropbox refresh token is saved; initDropbox sets it before and again after it
	 * connects.
	 */
	private boolean dropboxHasToken = false;
	boolean spinnerInit = false;
	/**
	 * Last sync time in epoch milliseconds from sync.last_sync, next to the value parked in
	 * sync.plh0 for a restore; setTs fills both, and 0 means none.
	 */
	long syncTs = 0;
	long restoreTs = 0;
	private Dropbox2 dbox;
	private boolean mLoggedIn;
	// written by the logout thread
	private volatile DbxClientV2 sDbxClient;
	/**
	 * Static, so it outlives this instance within the process. It is set just before the OAuth
	 * flow starts, so the next initDropbox connects even without a saved token, and it is cleared
	 * there.
	 */
	private static boolean dboxLoginProcessing = false;


	/**
	 * Registered only between onResume and onPause; each "syncCompleted" broadcast reloads the
	 * timestamps and the reset/restore buttons.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setTs();
		}
	};




	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);

		// Keeps the screen within the orientation family it started in, letting the sensor flip it
		// only inside that family.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);


		setTitle(getString(R.string.admin_sync));
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);

		//Dropbox connection
		initDropbox();



		// setLoggedIn and setTs look up views, so they must run after the layout is set.
		setContentView(R.layout.sync);

		if (dropboxHasToken && sDbxClient != null) {
			setLoggedIn(true);
		} else {
			setLoggedIn(false);
		}

		setTs();



		//Spinner
		Spinner spinner = findViewById(R.id.syncModeSp);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The spinner position indexes the stored-value array, so that array's order must
				// match the displayed entries; position 3 is the 'off' mode and disables the sync
				// button.
				String s = (getResources().getStringArray(R.array.sync_modes_werte))[pos];

				SharedPreferences.Editor editor = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit();
				editor.putString("syncMode", s);
				// commit writes synchronously, so a later selectedSyncPos sees the new value at
				// once.
				editor.commit();

				spinnerInit = true;
				setSyncmodeText(pos);
				if (pos == 3)
					setSyncBtnStatus(false);
				else
					setSyncBtnStatus(true);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// The spinner's listener may fire only later, so the description and button state are set
		// here directly. Without a connection the mode stays 'off', as setLoggedIn(false) set it.
		int pos = mLoggedIn ? selectedSyncPos() : 3;
		spinner.setSelection(pos);
		setSyncmodeText(pos);
		if (pos == 3)
			setSyncBtnStatus(false);
		else
			setSyncBtnStatus(true);


		//Connect-Button
		Button connBtn = findViewById(R.id.syncDbConnectBtn);
		connBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mLoggedIn) {
					logOut();
				} else {
					// Start the remote authentication
					dboxLoginProcessing = true;
					DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CarCosts").build();
					// Runs the PKCE login in another activity; on return onResume calls
					// initDropbox, which connects because of the flag set above.
					Auth.startOAuth2PKCE(SyncPrefs.this, "YOUR_DROPBOX_APP_KEY", requestConfig);
				}
			}
		});


		//SyncNow-Button
		Button btn = findViewById(R.id.syncNowBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ignored while MyApp.syncRunning is set, so a second tap does not start a
				// parallel sync.
				if (!MyApp.syncRunning) {
					(new Sync(SyncPrefs.this, sDbxClient, true, true)).execute();
				}
			}
		});


		//ResetTs-Button
		btn = findViewById(R.id.syncResetTsBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Datenbank datenbank = new Datenbank(SyncPrefs.this);
				SQLiteDatabase db = datenbank.getWritableDatabase();
				// Reset keeps the old value. For example, last_sync 5000 and plh0 0 become
				// last_sync 0 and plh0 5000, and setTs then shows "---", hides this button and
				// shows the restore one. The update affects every row of sync.
				db.execSQL("update sync set plh0=last_sync,last_sync=0");
				db.close();
				datenbank.close();
				setTs();
			}
		});

		//RestoreTs-Button
		btn = findViewById(R.id.syncRestoreTsBtn);
		btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Datenbank datenbank = new Datenbank(SyncPrefs.this);
				SQLiteDatabase db = datenbank.getWritableDatabase();
				// Reverse of the reset: last_sync 0 and plh0 5000 become 5000 and 0, so one
				// restore is possible per reset.
				db.execSQL("update sync set last_sync=plh0,plh0=0");
				db.close();
				datenbank.close();
				setTs();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sync_prefs, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_sync_cancel:
				finish();
				return true;
			case R.id.menu_sync_help:
				Intent i = new Intent(this, HelpAssets.class);
				i.putExtra("content", "sync_help");
				startActivity(i);
				return true;

			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();



		initDropbox();
		if (dropboxHasToken && sDbxClient != null) {
			setLoggedIn(true);
		}

		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("syncCompleted");
		// Paired with the unregister in onPause; Android throws if a receiver that is not
		// registered gets unregistered.
		registerReceiver(receiver, iFilter);
	}

	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	private void logOut() {
		// The saved token is removed here on the UI thread. The revoke is a network request, which
		// Android rejects on the main thread, so it runs on its own thread while the UI switches
		// to logged out at once.
		Dropbox2.removeSavedToken(SyncPrefs.this);

		new Thread() {
			@Override
			public void run() {
				try {
					// Revoke the token and drop the cached client
					sDbxClient.auth().tokenRevoke();
					sDbxClient = null;

					if (dbox != null)
						dbox.removeClient();
				} catch (DbxException e) {
					e.printStackTrace();
				} finally {
					sDbxClient = null;
				}

			}
		}.start();

		setLoggedIn(false);
	}

	/**
	 * Switches the connect button text, the status text and its colour, and the sync controls.
	 * Logging out forces the spinner to position 3 and disables it; once the spinner listener is
	 * attached, that selection also stores the 'off' value.
	 */
	private void setLoggedIn(boolean loggedIn) {
		mLoggedIn = loggedIn;
		Button connBtn = findViewById(R.id.syncDbConnectBtn);
		Button syncBtn = findViewById(R.id.syncNowBtn);
		Spinner spinner = findViewById(R.id.syncModeSp);
		TextView status = findViewById(R.id.syncDropboxStatusTv);

		if (loggedIn) {
			connBtn.setText(getString(R.string.sync_dropboxDisconnBtn));
			// With a connection the sync button is enabled only if the mode is not 'off'.
			if (spinner.getSelectedItemPosition() != 3)
				syncBtn.setEnabled(true);
			spinner.setEnabled(true);
			status.setText(getString(R.string.sync_dropboxConnStatus));
			if (Helper.getApplicationTheme() == R.style.CustomTheme)
				status.setTextColor(Color.WHITE);
			else
				status.setTextColor(Color.BLACK);
		} else {
			connBtn.setText(getString(R.string.sync_dropboxConnBtn));
			syncBtn.setEnabled(false);
			spinner.setSelection(3, true);
			spinner.setEnabled(false);
			status.setText(getString(R.string.sync_dropboxDisconnStatus));
			status.setTextColor(Color.RED);

		}
	}

	private void setSyncBtnStatus(boolean enable) {
		Button syncBtn = findViewById(R.id.syncNowBtn);
		if (enable)
			syncBtn.setEnabled(true);
		else
			syncBtn.setEnabled(false);
	}

	/**
	 * Maps the stored syncMode back to its index in sync_modes_werte. A missing key yields "",
	 * which matches no entry, so the result is 3.
	 */
	private int selectedSyncPos() {
		String syncMode = MyApp.getAppCtx().getSharedPreferences(MyApp.getAppCtx().getPackageName() + "_preferences", Context.MODE_PRIVATE).getString("syncMode", "");
		for (int i = 0; i < getResources().getStringArray(R.array.sync_modes_werte).length; i++) {
			if (syncMode.equals(getResources().getStringArray(R.array.sync_modes_werte)[i]))
				return i;
		}
		return 3; //KEIN Eintrag wGefunden, also default sync 'off'
	}

	private void setTs() {
		// Only the first row of sync is read; with no rows the fields keep their previous values.
		Cursor cur = DBZugriff.getCursorRaw("select last_sync,plh0 from sync");
		if (cur.moveToFirst()) {
			syncTs = cur.getLong(0);
			restoreTs = cur.getLong(1);
		}
		cur.close();

		TextView tv = findViewById(R.id.syncTsTv);
		Button resetTsBtn = findViewById(R.id.syncResetTsBtn);
		Button restoreTsBtn = findViewById(R.id.syncRestoreTsBtn);

		String ts = "---";
		// At most one of reset and restore is visible: reset when a sync time exists, restore only
		// when there is none but plh0 holds a saved value.
		if (syncTs > 0) {
			ts = getTimestamp(syncTs);
			resetTsBtn.setVisibility(View.VISIBLE);
			restoreTsBtn.setVisibility(View.GONE);
		} else {
			resetTsBtn.setVisibility(View.GONE);
			if (restoreTs > 0)
				restoreTsBtn.setVisibility(View.VISIBLE);
			else
				restoreTsBtn.setVisibility(View.GONE);
		}

		tv.setText(getString(R.string.sync_lastSnycTxt) + "\n" + ts);
	}


	private void setSyncmodeText(int pos) {
		TextView info = findViewById(R.id.syncModeDescrTv);

		String s = "";
		// Only positions 0 and 1 have a description; every other mode clears the text.
		if (pos == 0)
			s = getString(R.string.sync_startPauseTxt);
		if (pos == 1)
			s = getString(R.string.snyc_pauseOnly);
		info.setText(s);

	}

	void complain(String message) {
		alert("Error: " + message, true);
	}

	/**
	 * With exit true, pressing OK finishes the activity; otherwise OK just closes the dialog.
	 */
	void alert(String message, final boolean exit) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (exit) finish();
			}
		});
		bld.create().show();
	}

	private String getTimestamp(long milli) {
		String ts = "";
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(milli);

		// Calendar.MONTH is zero-based, hence the +1, and the default time zone applies; month
		// index 0, day 5 at 9:07 gives the year followed by "-01-05, 09:07".
		ts = String.format("%04d-%02d-%02d, %02d:%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

		return ts;
	}

	public void backButtonClicked(View view) {
		finish();
	}

	public void helpButtonClicked(View view) {
		Intent i = new Intent(this, HelpAssets.class);
		i.putExtra("content", "sync_help");
		startActivity(i);
	}


	private void initDropbox() {
		// Read first to decide whether to connect, then read again after connect so the flag
		// reflects the token state connect leaves behind.
		dropboxHasToken = Dropbox2.hasSavedRefreshToken(this);
		dbox = new Dropbox2(SyncPrefs.this);
		if (dropboxHasToken || dboxLoginProcessing) {
			dbox.connect();
			// sDbxClient stays unchanged when there is neither a saved token nor a pending login.
			sDbxClient = dbox.getClient();

		}
		dboxLoginProcessing = false;
		dropboxHasToken = Dropbox2.hasSavedRefreshToken(this);
	}
}
