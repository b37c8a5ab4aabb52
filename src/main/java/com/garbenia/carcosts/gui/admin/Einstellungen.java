/*
 * Main preferences screen, and the base for other preference screens that override einrichten.
 * While the screen is visible it listens to the shared preferences: a theme change recreates the
 * activity, and a changed currency or URL updates that entry's summary. The storage folder is
 * picked with the document-tree picker. When the folder changes away from one that was already
 * set, backups, photos and PDFs are copied from the old folder to the new one in the background.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;

public class Einstellungen extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	public static SharedPreferences getPreferences(Context ctx) {
		// Uses the same file name as the default shared preferences, so it reads the values that
		// the preference screens store.
		return ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that it applies to the views being
		// created.
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		einrichten();
	}

	void einrichten() {
		setTitle(R.string.admin_prefs);
		addPreferencesFromResource(R.xml.einstellungen);
		findPreference("saf_dir").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
						| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				startActivityForResult(intent, 1);
				return true;
			}
		});
		zeigeSafDir();
		findPreference("waehrung").setSummary(Helper.getPref("waehrung", ""));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered in onResume and removed in onPause, so only a visible screen reacts to
		// changes.
		getPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// recreate runs onCreate again, which applies the new theme.
		if ("themes".equals(key))
			recreate();
		else if ("waehrung".equals(key) || "conv_url".equals(key))
			findPreference(key).setSummary(prefs.getString(key, ""));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		// Reports every item as handled, not only home.
		return true;
	}

	private void zeigeSafDir() {
		String dir = Datei.getSafDirAsString();
		// The value "0" means no folder is set.
		findPreference("saf_dir").setSummary(dir.equals("0") ? getString(R.string.prefs_saf_dir_notset_value) : Datei.formatStoragePath(Uri.parse(dir).getLastPathSegment()));
	}

	/** Neues Datenverzeichnis; Backups und Fotos ziehen mit um */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick leaves the stored folder and all files unchanged.
		if (resultCode != RESULT_OK)
			return;
		Uri neu = data.getData();
		// Takes a persistable permission so that the folder stays usable after a restart.
		getContentResolver().takePersistableUriPermission(neu, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// The old folder must be read before savePref overwrites it.
		String alt = Datei.getSafDirAsString();
		Helper.savePref("saf_dir", neu.toString(), true);
		zeigeSafDir();
		// Copies only when a folder was set before and the new one differs from it.
		if (!alt.equals("0") && !alt.equals(neu.toString()))
			new KopierTask().execute(Uri.parse(alt), neu);
	}

	private class KopierTask extends AsyncTask<Uri, Void, String> {
		@Override
		protected String doInBackground(Uri... uris) {
			// Copies backups, then photos, then PDFs into the photo folder. It stops at the first
			// error and returns that message, so null means all three steps succeeded.
			String err = Datei.copyFilesFromOldSAFToNewSAF(uris[0], uris[1], MyApp.SAF_BACKUP_DIR, MyApp.MIMETYPE_BACKUP, MyApp.FILESUFFIX_BACKUP);
			if (err == null)
				err = Datei.copyFilesFromOldSAFToNewSAF(uris[0], uris[1], MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PHOTO, MyApp.FILESSUFFIX_PHOTO);
			if (err == null)
				err = Datei.copyFilesFromOldSAFToNewSAF(uris[0], uris[1], MyApp.SAF_PHOTO_DIR, MyApp.MIMETYPE_PDF, ".pdf");
			return err;
		}

		@Override
		protected void onPostExecute(String err) {
			Toast.makeText(Einstellungen.this, err == null ? getString(R.string.prefs_saf_dir_copied)
					: getString(R.string.prefs_saf_dir_copy_error, err), Toast.LENGTH_LONG).show();
		}
	}
}
