/*
 * Synchronizes the app's SQLite database and its photo files with a Dropbox account on a
 * background thread. doInBackground downloads the remote copy "dropbox.db" into the app's files
 * directory and merges it into the local database through syncDb, which runs updateRecords,
 * writeNewRecords and delRecords for each table. copyDb then overwrites that copy with the merged
 * local database, the copy is uploaded, and the new remote revision is stored in the sync table.
 * Rows are matched across databases by plh0 cast to long, with plh1 deciding which side is newer
 * and sync.last_sync deciding deletions. After the database step, photos are reconciled by file
 * name in both directions. The constructor sets MyApp.syncRunning and onPostExecute clears it,
 * while the cancel button and the worker share mCanceled and mErrorMsg.
 */
package com.garbenia.carcosts.common;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.DBZugriff;
import com.garbenia.carcosts.db.Datenbank;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Sync extends AsyncTask<Void, Long, Boolean> {

	/**
	 * Serves both as the file name of the copy under the app's files directory and, with a leading
	 * slash, as the remote path.
	 */
	private static final String dropboxSyncFile = "dropbox.db";
	private static final String dropboxPath = "/";
	private static final String SYNC_TAG = "CarcostsSync";
	/**
	 * Name of the remote photo folder; the constructor strips slashes so paths can be built as "/"
	 * + folder + "/" + name.
	 */
	private static String dropboxFotoFolder = "photos";

	/**
	 * Assigned in doInBackground from Dropbox2, so the upload and photo helpers can only run after
	 * that assignment.
	 */
	private DbxClientV2 mDbxClient = null;
	/**
	 * Holds only a bare file name; full paths are built from mContext.getFilesDir(), or the name
	 * is passed to openFileInput and openFileOutput.
	 */
	private File mFile;
	private String mPath;
	private FileOutputStream mFos;
	/**
	 * Shown as a toast by onPostExecute when the task returns false; a null or empty message shows
	 * nothing.
	 */
	private String mErrorMsg;
	/**
	 * Set on the UI thread by the cancel button and by the worker on error; doInBackground reads
	 * it right after the token refresh and again after the download.
	 */
	private boolean mCanceled;
	private Long mFileLen;

	private final ProgressDialog mDialog;
	private Context mContext;
	private boolean mSkipIfPossible;

	/**
	 * Per-car values filled by getCarParams, keyed by the int read from the cars cursor.
	 */
	private HashMap<Integer, Integer> carSprit = new HashMap<Integer, Integer>();
	private HashMap<Integer, Integer> carVoll = new HashMap<Integer, Integer>();
	private HashMap<Integer, Double> carTacho = new HashMap<Integer, Double>();

	/**
	 * Keys are photo file names; the values are always true, so only key membership matters when
	 * the two sides are compared.
	 */
	private HashMap<String, Boolean> localFotos = new HashMap<String, Boolean>();
	private HashMap<String, Boolean> remoteFotos = new HashMap<String, Boolean>();
	/**
	 * Result of Datei.getSafDirAsString: "0" selects the plain photo directory, any other value
	 * the storage-access-framework folder safFotoDir.
	 */
	private String safRootStr = null;
	private DocumentFile safFotoDir = null;

	/**
	 * Marks a sync as running as soon as the task is built. mContext keeps the application
	 * context, while the passed context is used only for the dialog. The dialog is shown at once
	 * only when showProgress is true.
	 */
	public Sync(Context context, DbxClientV2 dbxAPI, boolean showProgress, boolean skipIfPossible) {
		MyApp.syncRunning = true;
		mContext = context.getApplicationContext();
		File localFile = new File(dropboxSyncFile);
		mSkipIfPossible = skipIfPossible;
		mPath = dropboxPath;
		mFileLen = localFile.length();
		mFile = localFile;
		dropboxFotoFolder = dropboxFotoFolder.replace("/", "");

		// Create progress dialog
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(MyApp.getAppCtx().getString(R.string.sync_msg));
		// The single dialog button acts as cancel: it records the canceled message and closes mFos
		// if that stream is set.
		mDialog.setButton(ProgressDialog.BUTTON_POSITIVE, MyApp.getAppCtx().getString(R.string.sync_cancelBtn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Mark the sync as canceled
						mCanceled = true;
						mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_canceledMsg);
						if (mFos != null) {
							try {
								mFos.close();
							} catch (IOException e) {
							}
						}
					}
				});
		// With both flags off, only the button ends the dialog; the back key and touches outside
		// it are ignored.
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		if (showProgress)
			showDialog();
	}

	/**
	 * Returns false only when it is canceled or the metadata/download phase fails. After that
	 * phase, upload and photo errors are only logged and the result is still true. The sequence
	 * is: refresh the token, compare the remote revision, download, then merge or copy. After that
	 * it closes the dialog, broadcasts, uploads the copy, stores the revision and syncs photos.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		String remoteRev = "";
		FileMetadata metadata = null;
		FileOutputStream outputStream = null;
		MyApp.syncRunning = true;

		// Refresh AccessToken, cause operation can take a while
		Dropbox2 dbx = new Dropbox2(mContext);
		Boolean rval = false;
		dbx.refreshAccessToken(false);
		mDbxClient = dbx.getClient();

		// A cancel before any network request leaves the database and the copy untouched.
		if (mCanceled) {
			return rval;
		}

		String errMsg;
		// lastSync 0 means no earlier sync; dbxrev is the revision stored in sync.plh1 after the
		// previous upload.
		long lastSync = 0;
		long remoteSize = 0;
		boolean continueSync = true;
		// check files and revisions - testing connection
		try {
			String dbxrev = "";
			Cursor cursor = DBZugriff.getCursorRaw("select last_sync,plh1 from sync");
			if (cursor.moveToFirst()) {
				lastSync = cursor.getLong(0);
				dbxrev = cursor.getString(1);
			}
			cursor.close();
			// get metadata of dropboxfile
			DropboxMetadata dm = getDropboxMetadata();
			FileMetadata remoteMeta = dm.metadata;
			errMsg = dm.errmsg;
			// A token error gets exactly one retry with a forced refresh and a new client; if the
			// retry also fails, its error code is kept.
			if (errMsg != null && errMsg.equals("error_invalid_accesstoken")) {
				// refresh token and try again
				dbx.refreshAccessToken(true);
				mDbxClient = dbx.getClient();
				// get metadata of dropboxfile
				dm = getDropboxMetadata();
				remoteMeta = dm.metadata;
				errMsg = dm.errmsg;
			}
			// Goes on only when metadata came back and the code is "0". Example: lastSync 1000, a
			// stored revision equal to the remote one, and a size of 2048 give continueSync false,
			// so nothing is downloaded or merged.
			if (remoteMeta != null && errMsg != null && errMsg.equals("0")) {
				remoteRev = remoteMeta.getRev();
				if (lastSync > 0 && remoteRev.equals(dbxrev) && remoteMeta.getSize() > 0)
					continueSync = false;
				if (continueSync && remoteMeta.getSize() > 0) {
					remoteSize = remoteMeta.getSize();
					// copy dropbox File
					outputStream = MyApp.getAppCtx().openFileOutput(mFile.toString(), Context.MODE_PRIVATE);
					mDbxClient.files().download("/" + dropboxSyncFile, null).download(outputStream);
				}
			}
		} catch (NetworkIOException e) {
			Log.e(SYNC_TAG, "DROPBOX CONNECTION ERROR - download: " + e);
			errMsg = "error_connection";
		} catch (DbxException e) {
			Log.e(SYNC_TAG, "Something went wrong while downloading: " + e);
			errMsg = "error_dropbox";
		} catch (FileNotFoundException e) {
			Log.e(SYNC_TAG, "File not found: " + e);
			errMsg = "error_outfile";
		} catch (IOException e) {
			Log.e(SYNC_TAG, "IOException: " + e);
			errMsg = "error_outfile";
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					Log.e(SYNC_TAG, "IOException:" + e);
					errMsg = "error_outfile";
				}
			}
		}

		// After a cancel, copyDb replaces the downloaded file with the local database, so the
		// remote content is not left behind in the copy.
		if (mCanceled) {
			copyDb();
			return rval;
		}

		// A missing remote file is no error: the run continues and uploads the local database.
		if (errMsg.equals("error_metadata_notfound"))
			errMsg = "0";

		// Each error code maps to a user message. Setting mCanceled and returning false lets
		// onPostExecute show it.
		if (!errMsg.equals("0")) {
			Log.e(SYNC_TAG, "Sync error: " + errMsg);
			if (errMsg.equals("error_connection"))
				mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_noConMsg);
			else if (errMsg.equals("error_invalid_accesstoken"))
				mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_invalid_accesstoken);
			else
				mErrorMsg = MyApp.getAppCtx().getString(R.string.sync_errorMsg);

			mCanceled = true;
			return rval;
		}

		// There are three paths. A prior sync with a changed remote merges the copy, or only
		// refreshes the copy if no file was downloaded. A first sync with a non-empty remote
		// replaces the local data with the remote rows. Every other case restamps last_sync and
		// copies the local database. An unchanged remote (continueSync false) also reaches the
		// else branch with remoteSize still 0, so it takes the restamp-and-copy path.
		if (lastSync > 0 && continueSync) {
			if (copyExists()) {
				syncDb(remoteRev);
			} else {
				copyDb();
			}
		} else {
			// First Sync, delete local data
			if (remoteSize > 0) {
				// Without a downloaded copy, the local data is not cleared.
				if (copyExists()) {
					// The local database is recreated and cars, posten and verlauf are emptied.
					// writeNewRecords then finds no matching local plh0 and inserts every remote
					// row of those tables.
					MyApp.appCtx.deleteDatabase("carcosts.db");
					new DBZugriff(MyApp.getAppCtx()).reloadDatabase();
					// clear tables
					Datenbank datenbank = new Datenbank(mContext);
					SQLiteDatabase db = datenbank.getWritableDatabase();
					db.execSQL("delete from verlauf");
					db.execSQL("delete from cars");
					db.execSQL("delete from posten");
					db.close();
					datenbank.close();

					syncDb(remoteRev);
				}
			} else {
				// set first sync timestamp in db
				Datenbank datenbank = new Datenbank(mContext);
				SQLiteDatabase db = datenbank.getWritableDatabase();
				// Stamping last_sync sends later runs down the merge path. delRecords then removes
				// only rows whose plh0 is older than this stamp.
				db.execSQL("update sync set last_sync=" + System.currentTimeMillis());
				db.close();
				datenbank.close();
				// erstmal voller Copy
				copyDb();
			}
		}

		// The dialog closes and "syncCompleted" is broadcast once the database step is done,
		// before the upload and the photo transfer.
		dismissDialog();

		Intent intent = new Intent();
		intent.setAction("syncCompleted");
		MyApp.appCtx.sendBroadcast(intent);

		// upload local db
		try (InputStream fIn = MyApp.getAppCtx().openFileInput(mFile.toString())) {
			String path = mContext.getFilesDir().toString() + "/" + mFile.toString();
			// The remote path is "/" plus the file name, which replaces the local path built on
			// the line above.
			path = mPath + mFile.getName();

		    metadata = mDbxClient.files().uploadBuilder(path).withMode(WriteMode.OVERWRITE).uploadAndFinish(fIn);
		} catch (DbxException e) {
			Log.e(SYNC_TAG, "Something went wrong while uploading: " + e);
			mErrorMsg = "Unknown error.  Try again.";
		} catch (FileNotFoundException e) {
			Log.e(SYNC_TAG, "uploading error: " + e);
		} catch (Exception e) {
			Log.e(SYNC_TAG, "Exception while uploading: " + e);
		}
		// Storing the revision of this upload lets the next run find the remote unchanged and skip
		// the download and merge.
		if (metadata != null)
			remoteRev = metadata.getRev();

		Datenbank datenbank = new Datenbank(mContext);
		SQLiteDatabase db = datenbank.getWritableDatabase();
		db.execSQL("update sync set plh1=?", new Object[] { remoteRev });
		db.close();
		datenbank.close();

		createFotoFolder();
		syncFotos();

		return true;
	}

	/**
	 * Returns a DropboxMetadata holding either the file's metadata or an error code. The cast
	 * expects the remote path to be a file, not a folder.
	 */
	private DropboxMetadata getDropboxMetadata() {
		FileMetadata metadata = null;
		DropboxMetadata dropboxMetadata = new DropboxMetadata();
		try {
			metadata = (FileMetadata) mDbxClient.files().getMetadata("/" + dropboxSyncFile);
			dropboxMetadata.metadata = metadata;
		} catch (NetworkIOException e) {
			Log.e(SYNC_TAG, "DROPBOX CONNECTION ERROR - metadata: " + e);
			dropboxMetadata.errmsg = "error_connection";
		} catch (DbxException e) {
			Log.e(SYNC_TAG, "Something went wrong while getting metadata: " + e);
			String strError = e.toString();
			// An invalid token is told apart by the exception text, a missing file by the error
			// value. Any other failure ends the run as a Dropbox error.
			if (strError.contains("InvalidAccessTokenException"))
				dropboxMetadata.errmsg = "error_invalid_accesstoken";
			else if (e instanceof GetMetadataErrorException && ((GetMetadataErrorException) e).errorValue.isPath()
					&& ((GetMetadataErrorException) e).errorValue.getPathValue().isNotFound())
				dropboxMetadata.errmsg = "error_metadata_notfound";
			else
				dropboxMetadata.errmsg = "error_dropbox";
		}

		return dropboxMetadata;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Rounds to the nearest percent. Example: 512 of 1024 bytes gives 50.0, plus 0.5, cast to
		// 50.
		int percent = (int) (100.0 * (double) progress[0] / mFileLen + 0.5);
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		dismissDialog();
		if (!result) {
			// Sync failed, so show an error
			if (mErrorMsg != null && !mErrorMsg.equals(""))
				showToast(mErrorMsg);
		}
		MyApp.syncRunning = false;
	}

	private void showToast(String msg) {
		Toast error = Toast.makeText(MyApp.getAppCtx(), msg, Toast.LENGTH_LONG);
		error.show();
	}

	/**
	 * Merges the downloaded copy into the local database table by table. Parent tables (cars,
	 * groups, stations, posten) come before verlauf, reminders, alarms and fotos, whose rows hold
	 * their ids. Within each table the order is update, insert, delete. After each table, its
	 * entries in the local deleted list are cleared, because writeNewRecords has already used
	 * them. Whether or not the copy opened, copyDb finally rewrites the copy from the local
	 * database, so the upload sends the merged result.
	 */
	private void syncDb(String dbxrev) {
		Datenbank datenbank = new Datenbank(mContext);
		SQLiteDatabase localDb = datenbank.getWritableDatabase();
		SQLiteDatabase remoteDb = null;
		boolean remoteDbOk = true;
		boolean hasFotos = false, hasCarGroups = false;

		// get current car data (sprit, tacho, vollgetankt)
		getCarParams();

		try {
			remoteDb = SQLiteDatabase.openDatabase(mContext.getFilesDir().toString() + "/" + mFile.toString(), null, SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			Log.e(SYNC_TAG, "Could not open remote DB: " + e);
			remoteDbOk = false;
		} catch (Exception e) {
			Log.e(SYNC_TAG, "Exception: " + e);
			remoteDbOk = false;
		}
		if (remoteDbOk) {
			String query = "count()";
			// Counts sqlite_master entries named fotos; a remote copy without that table skips the
			// photo-record merge. car_groups is checked the same way below.
			Cursor cursor = remoteDb.query(false, "sqlite_master", new String[] { query }, "name='fotos'", null, null, null, "", "");
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) == 1)
					hasFotos = true;
			}
			cursor.close();

			cursor = remoteDb.query(false, "sqlite_master", new String[] { query }, "name='car_groups'", null, null, null, "", "");
			if (cursor.moveToFirst()) {
				if (cursor.getInt(0) == 1)
					hasCarGroups = true;
			}
			cursor.close();

			// Alten Alarm entfernen, falls vorher vorhanden
			AlarmManager am = (AlarmManager) MyApp.getAppCtx().getSystemService(Context.ALARM_SERVICE);
			Cursor alarmcursor = DBZugriff.getCursorRaw("select _id from alarms where type='time'");
			while (alarmcursor.moveToNext())
				am.cancel(Reminder.getAlarmPendingIntent(alarmcursor.getLong(0)));
			alarmcursor.close();

			// Cars
			updateRecords(remoteDb, localDb, "cars");
			writeNewRecords(remoteDb, localDb, "cars");
			delRecords(remoteDb, localDb, "cars");
			localDb.execSQL("delete from deleted where table_name='cars'");

			// Groups
			if (hasCarGroups) {
				updateRecords(remoteDb, localDb, "car_groups");
				writeNewRecords(remoteDb, localDb, "car_groups");
				delRecords(remoteDb, localDb, "car_groups");
				localDb.execSQL("delete from deleted where table_name='car_groups'");
			}
			// Tankstellen
			updateRecords(remoteDb, localDb, "tankstellen");
			writeNewRecords(remoteDb, localDb, "tankstellen");
			delRecords(remoteDb, localDb, "tankstellen");
			localDb.execSQL("delete from deleted where table_name='tankstellen'");
			// Posten
			updateRecords(remoteDb, localDb, "posten");
			writeNewRecords(remoteDb, localDb, "posten");
			delRecords(remoteDb, localDb, "posten");
			localDb.execSQL("delete from deleted where table_name='posten'");
			// Verlauf
			updateRecords(remoteDb, localDb, "verlauf");
			writeNewRecords(remoteDb, localDb, "verlauf");
			delRecords(remoteDb, localDb, "verlauf");
			localDb.execSQL("delete from deleted where table_name='verlauf'");
			// Reminder
			updateRecords(remoteDb, localDb, "reminders");
			writeNewRecords(remoteDb, localDb, "reminders");
			delRecords(remoteDb, localDb, "reminders");
			localDb.execSQL("delete from deleted where table_name='reminders'");
			// Alarme
			updateRecords(remoteDb, localDb, "alarms");
			writeNewRecords(remoteDb, localDb, "alarms");
			delRecords(remoteDb, localDb, "alarms");
			localDb.execSQL("delete from deleted where table_name='alarms'");

			if (hasFotos) {
				// Fotos
				updateRecords(remoteDb, localDb, "fotos");
				writeNewRecords(remoteDb, localDb, "fotos");
				delRecords(remoteDb, localDb, "fotos");
				localDb.execSQL("delete from deleted where table_name='fotos'");
			}
			// The stamp is written only after every delRecords call, because those calls compare
			// against the previous last_sync.
			localDb.execSQL("update sync set last_sync=" + System.currentTimeMillis());
			delDeprEntries(localDb);

			// ACHTUNG: fuer alarms und reminder naechsten Alarm setzen
			Reminder.setAlarmsFromDB();
		}
		localDb.close();
		// remoteDb is null when opening failed; then no table is merged, and copyDb overwrites the
		// copy with the unmerged local database.
		if (remoteDb != null)
			remoteDb.close();
		datenbank.close();

		// Rewrite local db
		copyDb();
	}

	/**
	 * Deletes local rows whose plh0 is missing remotely and older than last_sync, meaning they
	 * existed at the last sync and were removed on the other side. Example: with last_sync 1000, a
	 * missing row with plh0 900 is deleted and one with plh0 1200 is kept as new. An empty remote
	 * table produces "not in ()", which SQLite accepts as matching every row.
	 */
	private void delRecords(SQLiteDatabase remoteDb, SQLiteDatabase localDb, String table) {
		long lastSync;
		StringBuilder ids = new StringBuilder();
		String comma = "";

		Cursor cursor = localDb.rawQuery("select last_sync from sync", null);
		if (cursor.moveToFirst()) {
			lastSync = cursor.getLong(0);
		} else {
			lastSync = 0;
		}
		cursor.close();

		cursor = remoteDb.rawQuery("select cast(plh0 as long) from " + table, null);

		while (cursor.moveToNext()) {
			ids.append(comma);
			ids.append(cursor.getLong(0));
			comma = ",";
		}
		cursor.close();
		// verlauf rows are deleted one at a time so that each fuel entry (kat 0) can recompute the
		// neighbouring consumption through setVerbrauch in delete mode.
		if (table.equals("verlauf")) {
			cursor = localDb.rawQuery("select plh0,_id,car,sprit,tacho,tsm,kat from verlauf where cast(plh0 as long) not in (" + ids + ") and cast(plh0 as long)<" + lastSync, null);
			while (cursor.moveToNext()) {
				String plh = cursor.getString(cursor.getColumnIndex("plh0"));
				long _id = cursor.getLong(cursor.getColumnIndex("_id"));
				int car = cursor.getInt(cursor.getColumnIndex("car"));
				int sprit = cursor.getInt(cursor.getColumnIndex("sprit"));
				double tacho = cursor.getDouble(cursor.getColumnIndex("tacho"));
				long tsm = cursor.getLong(cursor.getColumnIndex("tsm"));
				int kat = cursor.getInt(cursor.getColumnIndex("kat"));
				localDb.execSQL("delete from " + table + " where plh0=?", new Object[] { plh });
				if (kat == 0)
					setVerbrauch(localDb, true, _id, car, sprit, tsm, tacho);
			}
			cursor.close();
		} else
			localDb.execSQL("delete from " + table + " where cast(plh0 as long) not in (" + ids + ") and cast(plh0 as long)<" + lastSync);
	}

	/**
	 * Picks remote rows changed after creation (plh1 > plh0) and applies each one only where the
	 * local row with the same plh0 has a smaller plh1. Example: remote plh1 500 over local 400 is
	 * applied; a local 600 is kept.
	 */
	private void updateRecords(SQLiteDatabase remoteDb, SQLiteDatabase localDb, String table) {
		Cursor cursor = remoteDb.rawQuery("select * from " + table + " where cast(plh1 as long)>cast(plh0 as long)", null);

		while (cursor.moveToNext()) {
			Cursor localCursor = localDb.rawQuery("select cast(plh0 as long) from " + table + " where cast(plh0 as long)=" + cursor.getLong(cursor.getColumnIndex("plh0")) + " and cast(plh1 as long)<" + cursor.getLong(cursor.getColumnIndex("plh1")), null);
			if (localCursor.moveToFirst())
				updateRecord(remoteDb, localDb, table, cursor);
			localCursor.close();
		}
		cursor.close();
	}

	/**
	 * Wraps a name in double quotes and doubles any embedded quote, so column names are taken
	 * literally in SQL.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Builds a "col"=? list for every column except index 0, which is read as _id, so the local
	 * _id is kept. Each value's SQL type is queried from the remote row by that _id, and it is
	 * bound as a string read with the matching getter. The final update repeats the plh1 guard
	 * from updateRecords.
	 */
	private void updateRecord(SQLiteDatabase remoteDb, SQLiteDatabase localDb, String table, Cursor remotedbcur) {
		StringBuilder content = new StringBuilder();
		List<Object> contentArgs = new ArrayList<Object>();
		String comma = "";
		String zw;
		String[] columnNames = remotedbcur.getColumnNames();
		String[] colDefTypes = new String[columnNames.length];
		int colCount = 0;
		if (columnNames != null)
			colCount = columnNames.length;
		long id = remotedbcur.getLong(0);
		long plh0 = remotedbcur.getLong(remotedbcur.getColumnIndex("plh0"));
		long plh1 = remotedbcur.getLong(remotedbcur.getColumnIndex("plh1"));

		for (int i = 1; i < colCount; i++) {
			Cursor cursor = remoteDb.rawQuery("select typeof (" + quoteIdentifier(columnNames[i]) + ") from " + table + " where _id=" + id, null);
			if (cursor.moveToFirst()) {
				colDefTypes[i] = cursor.getString(0);
			}
			cursor.close();
		}

		for (int i = 1; i < columnNames.length; i++) {
			zw = "";
			if (colDefTypes[i] != null) {
				if (colDefTypes[i].equals("text")) {
					zw = remotedbcur.getString(i);
				} else if (colDefTypes[i].equals("real")) {
					zw = "" + remotedbcur.getDouble(i);
				} else if (colDefTypes[i].equals("integer")) {
					zw = "" + remotedbcur.getLong(i);
				}
			}
			content.append(comma);
			content.append(quoteIdentifier(columnNames[i]));
			content.append("=?");
			contentArgs.add(zw);
			comma = ",";
		}
		// Spritarten anpassen, falls Auto gelesen wurde
		if (table.equals("cars")) {
			int oldAntrieb = -1, newAntrieb;
			long autoid = 0;
			Cursor oldcarcursor = localDb.rawQuery("select sprit,_id from cars where cast(plh0 as long)=" + plh0, null);
			if (oldcarcursor.moveToFirst()) {
				oldAntrieb = oldcarcursor.getInt(0);
				autoid = oldcarcursor.getLong(1);
			}
			oldcarcursor.close();

			newAntrieb = remotedbcur.getInt(remotedbcur.getColumnIndex("sprit"));
			int vollgetankt = remotedbcur.getInt(remotedbcur.getColumnIndex("vollgetankt"));
			long anlagedatum = remotedbcur.getLong(remotedbcur.getColumnIndex("kaufdatum_ms"));
			double tacho = remotedbcur.getDouble(remotedbcur.getColumnIndex("tacho_anfang"));

			int[] spritarray = Helper.car_sprit_auswahl[newAntrieb];
			if (vollgetankt == 1) {
				Verbrauch.setNextFuelStop(anlagedatum, (int) autoid, tacho);
				for (int spritone : spritarray)
					Verbrauch.setNextVollBetankung(anlagedatum, (int) autoid, spritone);
			}

			for (int spritone : spritarray)
				Verbrauch.setFirstBetankung(autoid, vollgetankt, tacho, spritone);

			// oldAntrieb stays -1 when no local car has this plh0, so no entries are remapped.
			// Otherwise fuel entries (kat 0) of this car are moved to fuels the new drive has.
			// Example: BENZIN_LPG to DIESEL_STROM turns LPG entries into STROM and BENZIN entries
			// into DIESEL.
			if (oldAntrieb != -1 && newAntrieb != -1 && newAntrieb != oldAntrieb) {
				if (newAntrieb == Antrieb.DIESEL_STROM.intValue()) {
					if (oldAntrieb == Antrieb.DIESEL.intValue()) {
						// do nothing
					} else if (oldAntrieb == Antrieb.BENZIN.intValue()) {
						// benzin->diesel
						localDb.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and car=" + autoid);
					} else if (oldAntrieb == Antrieb.BENZIN_LPG.intValue()) {
						// benzin+lpg->strom
						localDb.execSQL("update verlauf set sprit=" + Sprit.STROM + " where kat=0 and sprit=" + Sprit.LPG + " and car=" + autoid);
						// benzin->diesel
						localDb.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and sprit=" + Sprit.BENZIN + " and car=" + autoid);
					} else if (oldAntrieb == Antrieb.STROM.intValue()) {
						// do nothing
					} else if (oldAntrieb == Antrieb.BENZIN_STROM.intValue()) {
						// benzin->diesel
						localDb.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and sprit=" + Sprit.BENZIN + " and car=" + autoid);
					}
				} else if (newAntrieb == Antrieb.BENZIN_STROM.intValue()) {
					if (oldAntrieb == Antrieb.DIESEL.intValue()) {
						// diesel->benzin
						localDb.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and car=" + autoid);
					} else if (oldAntrieb == Antrieb.BENZIN.intValue()) {
						// do nothing
					} else if (oldAntrieb == Antrieb.BENZIN_LPG.intValue()) {
						// benzin+lpg->strom
						localDb.execSQL("update verlauf set sprit=" + Sprit.STROM + " where kat=0 and sprit=" + Sprit.LPG + " and car=" + autoid);
					} else if (oldAntrieb == Antrieb.STROM.intValue()) {
						// do nothing
					} else if (oldAntrieb == Antrieb.DIESEL_STROM.intValue()) {
						// diesel->benzin
						localDb.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and sprit=" + Sprit.DIESEL + " and car=" + autoid);
					}
				} else if (newAntrieb == Antrieb.STROM.intValue()) {
					// always reset to Strom
					localDb.execSQL("update verlauf set sprit=" + Sprit.STROM + " where kat=0 and car=" + autoid);
				} else if (newAntrieb == Antrieb.BENZIN_LPG.intValue()) {
					if (oldAntrieb == Antrieb.DIESEL.intValue()) {
						// diesel->benzin
						localDb.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and car=" + autoid);
					} else if (oldAntrieb == Antrieb.BENZIN.intValue()) {
						// do nothing
					} else if (oldAntrieb == Antrieb.STROM.intValue()) {
						// strom->benzin
						localDb.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and car=" + autoid);
					} else if (oldAntrieb == Antrieb.BENZIN_STROM.intValue()) {
						// strom->lpg
						localDb.execSQL("update verlauf set sprit=" + Sprit.LPG + " where kat=0 and sprit=" + Sprit.STROM + " and car=" + autoid);
					} else if (oldAntrieb == Antrieb.DIESEL_STROM.intValue()) {
						// diesel->benzin
						localDb.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and sprit=" + Sprit.DIESEL + " and car=" + autoid);
						// strom->lpg
						localDb.execSQL("update verlauf set sprit=" + Sprit.LPG + " where kat=0 and sprit=" + Sprit.STROM + " and car=" + autoid);
					}
				} else if (newAntrieb == Antrieb.BENZIN.intValue()) {
					localDb.execSQL("update verlauf set sprit=" + Sprit.BENZIN + " where kat=0 and car=" + autoid);
				} else if (newAntrieb == Antrieb.DIESEL.intValue()) {
					localDb.execSQL("update verlauf set sprit=" + Sprit.DIESEL + " where kat=0 and car=" + autoid);
				}

				// With only one possible fuel, every verlauf entry of the car is recomputed for
				// full tank and consumption.
				if (spritarray.length == 1) {
					// Nur eine moegliche Spritart gesetzt, Update fuer vollgetankt und Verbrauch in verlauf
					Verbrauch.setAllEntries((int) autoid, vollgetankt, tacho);
				}
			}
		}
		localDb.execSQL("update " + table + " set " + content.toString() + " where cast(plh0 as long)=" + plh0 + " and cast(plh1 as long)<" + plh1, contentArgs.toArray());

		// An updated fuel entry is located locally by plh0 and its consumption recomputed; a
		// positive result from setVerbrauch is stored in mode.
		if (table.equals("verlauf")) {
			// recompute all liters/kilometers for betankung
			if (remotedbcur.getInt(remotedbcur.getColumnIndex("kat")) == 0) {
				zw = "select _id from verlauf where cast(plh0 as long)=" + plh0;
				Cursor cursor = localDb.rawQuery(zw, null);
				long id2 = 0;
				if (cursor.moveToFirst()) {
					id2 = cursor.getLong(0);
				}
				cursor.close();
				int neuMode = setVerbrauch(localDb, false, id2, remotedbcur.getInt(remotedbcur.getColumnIndex("car")), remotedbcur.getInt(remotedbcur.getColumnIndex("sprit")), remotedbcur.getLong(remotedbcur.getColumnIndex("tsm")), remotedbcur.getDouble(remotedbcur.getColumnIndex("tacho")));
				if (neuMode > 0)
					localDb.execSQL("update " + table + " set mode=" + neuMode + " where cast(plh0 as long)=" + plh0);
			}
		}
	}

	/**
	 * Inserts remote rows whose plh0 is neither among the local rows nor among the creation_ts
	 * values in this table's deleted list, so rows deleted locally are not brought back. Example:
	 * local 100 and 200, deleted 300, remote 100, 300 and 400 inserts only 400. The "0" and "-1"
	 * fallbacks keep each IN list non-empty.
	 */
	private void writeNewRecords(SQLiteDatabase remoteDb, SQLiteDatabase localDb, String table) {
		String ids = "";
		String deletedids = "";
		String otherids = "";
		StringBuilder idvalues = new StringBuilder();
		StringBuilder deletedvalues = new StringBuilder();
		StringBuilder othervalues = new StringBuilder();
		String comma = "";

		Cursor cursor = localDb.rawQuery("select cast(plh0 as long) from " + table, null);

		while (cursor.moveToNext()) {
			idvalues.append(comma);
			idvalues.append(cursor.getLong(0));
			comma = ",";
		}
		cursor.close();
		if (!idvalues.toString().equals(""))
			ids = idvalues.toString();
		else
			ids = "0";

		cursor = localDb.rawQuery("select creation_ts from deleted where table_name='" + table + "'", null);
		comma = "";
		while (cursor.moveToNext()) {
			deletedvalues.append(comma);
			deletedvalues.append(cursor.getLong(0));
			comma = ",";
		}
		cursor.close();
		if (!deletedvalues.toString().equals(""))
			deletedids = deletedvalues.toString();
		else
			deletedids = "0";

		// For verlauf, remote rows are also skipped when master_kat+kat equals that sum for a
		// local row with master_kat above 0.
		if (table.equals("verlauf")) {
			// verlauf entries with a master_kat
			cursor = localDb.rawQuery("select master_kat+kat from verlauf where master_kat>0", null);
			comma = "";
			while (cursor.moveToNext()) {
				othervalues.append(comma);
				othervalues.append(cursor.getLong(0));
				comma = ",";
			}
			cursor.close();
		}
		if (!othervalues.toString().equals(""))
			otherids = othervalues.toString();
		else
			otherids = "-1";

		if (table.equals("verlauf")) {
			cursor = remoteDb.rawQuery("select * from " + table + " where cast(plh0 as long) not in (" + ids + ") and cast(plh0 as long) not in (" + deletedids + ") and master_kat+kat not in (" + otherids + ")", null);
		} else {
			cursor = remoteDb.rawQuery("select * from " + table + " where cast(plh0 as long) not in (" + ids + ") and cast(plh0 as long) not in (" + deletedids + ")", null);
		}

		while (cursor.moveToNext()) {
			insertRecord(remoteDb, localDb, table, cursor);
		}
		cursor.close();
	}

	/**
	 * Copies every column, including _id. If the local table already uses that _id, the local row
	 * moves to max(_id)+1 with a new plh0 of the current time, and references to it in verlauf,
	 * fotos and alarms follow. Example: a clash on 5 with max 7 moves the local car to 8 and
	 * rewrites verlauf.car 5 to 8, so 5 is free for the remote row.
	 */
	private void insertRecord(SQLiteDatabase remoteDb, SQLiteDatabase localDb, String table, Cursor remotedbcur) {
		StringBuilder columnbuf = new StringBuilder();
		StringBuilder contentbuf = new StringBuilder();
		List<Object> contentArgs = new ArrayList<Object>();
		String comma = "";
		String[] columnNames = remotedbcur.getColumnNames();
		String[] colDefTypes = new String[columnNames.length];
		int colCount = 0;
		String zw = "";
		if (columnNames != null)
			colCount = columnNames.length;
		long id = remotedbcur.getLong(0);

		Cursor cursor = localDb.rawQuery("select _id from " + table + " where _id=" + id, null);
		if (cursor.moveToFirst()) {
			// create new _id and change all references (alarms, verlauf, fotos)
			Cursor maxcursor = localDb.rawQuery("select max(_id) from " + table, null);
			if (maxcursor.moveToFirst()) {
				long maxid = maxcursor.getLong(0);
				maxid++;
				localDb.execSQL("update " + table + " set _id=" + maxid + ",plh0=" + System.currentTimeMillis() + " where _id=" + id);
				if (table.equals("cars")) {
					localDb.execSQL("update verlauf set car=" + maxid + " where car=" + id);
					localDb.execSQL("update fotos set entry_id=" + maxid + " where entry_type='car' and entry_id=" + id);
				} else if (table.equals("posten")) {
					localDb.execSQL("update verlauf set kat=" + maxid + " where kat=" + id);
				} else if (table.equals("tankstellen")) {
					localDb.execSQL("update verlauf set tankstelle=" + maxid + " where tankstelle=" + id);
				} else if (table.equals("reminders")) {
					localDb.execSQL("update alarms set reminder_id=" + maxid + " where reminder_id=" + id);
				} else if (table.equals("verlauf")) {
					localDb.execSQL("update fotos set entry_id=" + maxid + " where entry_type='verlauf' and entry_id=" + id);
				}
			}
			maxcursor.close();
		}
		cursor.close();

		for (int i = 0; i < colCount; i++) {
			cursor = remoteDb.rawQuery("select typeof (" + quoteIdentifier(columnNames[i]) + ") from " + table + " where _id=" + id, null);
			if (cursor.moveToFirst()) {
				colDefTypes[i] = cursor.getString(0);
			}
			cursor.close();
		}

		for (int i = 0; i < columnNames.length; i++) {
			columnbuf.append(comma);
			columnbuf.append(quoteIdentifier(remotedbcur.getColumnName(i)));
			zw = "";
			if (colDefTypes[i] != null) {
				if (colDefTypes[i].equals("text")) {
					zw = remotedbcur.getString(i);
				} else if (colDefTypes[i].equals("real")) {
					zw = "" + remotedbcur.getDouble(i);
				} else if (colDefTypes[i].equals("integer")) {
					zw = "" + remotedbcur.getLong(i);
				}
			}
			contentbuf.append(comma);
			contentbuf.append("?");
			contentArgs.add(zw);
			comma = ",";
		}

		String columns = "(" + columnbuf.toString() + ")";
		String content = "(" + contentbuf.toString() + ")";
		localDb.execSQL("insert into " + table + " " + columns + " values" + content, contentArgs.toArray());

		// A new fuel entry is found by its plh0, bound as text, to get its local _id for the
		// consumption recomputation.
		if (table.equals("verlauf")) {
			if (remotedbcur.getInt(remotedbcur.getColumnIndex("kat")) == 0) {
				zw = "select _id from verlauf where plh0=?";
				cursor = localDb.rawQuery(zw, new String[] { remotedbcur.getString(remotedbcur.getColumnIndex("plh0")) });
				long id2 = 0;
				if (cursor.moveToFirst()) {
					id2 = cursor.getLong(0);
				}
				cursor.close();
				int newMode = setVerbrauch(localDb, false, id2, remotedbcur.getInt(remotedbcur.getColumnIndex("car")), remotedbcur.getInt(remotedbcur.getColumnIndex("sprit")), remotedbcur.getLong(remotedbcur.getColumnIndex("tsm")), remotedbcur.getDouble(remotedbcur.getColumnIndex("tacho")));
				if (newMode > 0) {
					localDb.execSQL("update " + table + " set mode=" + newMode + " where _id=" + id2);
				}
			}
		}
	}

	/**
	 * Overwrites the copy in the files directory with the live database file. flushWalInDB runs
	 * first so pending write-ahead-log content is in the main file before the raw byte copy.
	 * Errors are only logged.
	 */
	private void copyDb() {
		try {
			String dbpath = MyApp.getAppCtx().getDatabasePath("carcosts.db").toString();
			byte[] buf = new byte[1024];
			int len;
			Helper.flushWalInDB();
			InputStream in = new FileInputStream(dbpath);
			OutputStream out = MyApp.getAppCtx().openFileOutput(mFile.toString(), Context.MODE_PRIVATE);

			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
		} catch (Exception e) {
			Log.e(SYNC_TAG, "exception beim Schreiben:" + e);
		}
	}

	/**
	 * Reports whether the downloaded or earlier-written copy exists in the files directory; any
	 * exception counts as absent.
	 */
	private boolean copyExists() {
		boolean rc = false;
		File f;
		try {
			String path = mContext.getFilesDir().toString() + "/" + mFile.toString();
			f = new File(path);
			rc = f.exists();
		} catch (Exception e) {
			rc = false;
			Log.e(SYNC_TAG, "ERROR while testing copy exists:" + e);
		}
		return rc;
	}

	/**
	 * Fills carTacho, carSprit and carVoll from every car with _id above 0.
	 */
	private void getCarParams() {
		Cursor cursor = DBZugriff.getCursor("cars", false, new String[] { "tacho_anfang", "vollgetankt", "sprit" }, "_id>0", "", "");
		while (cursor.moveToNext()) {
			int autoid = cursor.getInt(0);
			double anfgstand = cursor.getDouble(0);
			int vollgetankt = cursor.getInt(1);
			int sprit = cursor.getInt(2);

			carTacho.put(autoid, anfgstand);
			carSprit.put(autoid, sprit);
			carVoll.put(autoid, vollgetankt);
		}
		cursor.close();
	}

	/**
	 * Outside delete mode, the odometer value is checked first; any reported error returns 11 and
	 * skips every update. Otherwise the next fuel stop is updated, then (only for insert or
	 * update) this entry's full-tank consumption, then the next full fueling. Delete mode skips
	 * the check and the entry's own consumption, since the row is already gone.
	 */
	private int setVerbrauch(SQLiteDatabase localDb, boolean delete, long tankid, int autoid, int sprit, long tsm, double tacho) {
		int rc = 0;
		boolean isTest = false;

		if (!delete) {
			rc = Datum.testTachostand(tankid, tsm, autoid, tacho, sprit).error;
			if (rc > 0)
				rc = 11;
		}
		if (rc == 0) {
			// update next fuelstop --> tsm, tacho -----------------
			Verbrauch.setNextFuelStop(tsm, autoid, tacho, isTest);

			// set consumption
			if (!delete) {
				Verbrauch.setVollBetankung(tankid, isTest);
			}

			// update next fueling --> anfgstand, kategorie
			Verbrauch.setNextVollBetankung(tsm, autoid, sprit, isTest);
		}
		return rc;
	}

	/**
	 * Removes verlauf rows pointing at a posten id that no longer exists, keeping kat 0 and -2. An
	 * empty posten table turns the list into "not in ()", which matches every other row.
	 */
	private void delDeprEntries(SQLiteDatabase localDb) {
		StringBuilder idvalues = new StringBuilder();
		String comma = "";

		Cursor cursor = localDb.rawQuery("select _id from posten", null);

		while (cursor.moveToNext()) {
			idvalues.append(comma);
			idvalues.append(cursor.getLong(0));
			comma = ",";
		}
		cursor.close();

		// delete all verlauf posted but not in posten_tabelle
		localDb.execSQL("delete from verlauf where kat!=0 and kat!=-2 and kat not in (" + idvalues.toString() + ")");
	}

	/**
	 * For each car and each of its fuels, fixes distances on the first two full fuelings ordered
	 * by tsm. The first gets tacho minus tacho_anfang when the car started full, or 0 otherwise,
	 * but only if its entfernung0 was above 0. The next one, if its entfernung0 is 0, gets its
	 * tacho minus the first one's. Example: start 10000, fuelings 10450 and 10900 give 450 and
	 * 450. With no first fueling, bisdist stays 0 and the second query's entry gets its full
	 * tacho.
	 */
	private void setFirstStops(SQLiteDatabase localDb) {
		long autoid;
		double anfgstand;
		int vollgetankt, sprit, neuSprit;
		long bisid = 0, neubisid = 0;
		long vontsm = 0;
		double vondist = 0.0, bisdist = 0.0, vontacho = 0.0, zwdouble = 0.0;
		boolean hatneu, hatneu2;

		Cursor cursor = localDb.rawQuery("select _id,tacho_anfang,vollgetankt,sprit from cars", null);
		while (cursor.moveToNext()) {
			autoid = cursor.getLong(0);
			anfgstand = cursor.getDouble(1);
			vollgetankt = cursor.getInt(2);
			sprit = cursor.getInt(3);
			int[] spritarray = Helper.car_sprit_auswahl[sprit];

			for (int i : spritarray) {
				neuSprit = i;
				Cursor cursor2 = localDb.rawQuery("select _id,entfernung0,entfernung,tacho,tsm from verlauf where sprit=" + neuSprit + " AND kat=0 AND car=" + autoid + " AND teilbetankung=0 order by tsm limit 1", null);
				hatneu = false;
				vontsm = 0;
				bisdist = 0.0;
				if (cursor2.moveToFirst()) {
					bisid = cursor2.getLong(0);
					bisdist = cursor2.getDouble(3);
					zwdouble = cursor2.getDouble(1);
					vontsm = cursor2.getLong(4);

					if (zwdouble > 0.0) {
						hatneu = true;
						if (vollgetankt == 1) {
							// set anfangsdistanz
							vondist = bisdist - anfgstand;
						} else {
							vondist = 0.0;
						}
					}
				}
				cursor2.close();
				if (hatneu) {
					localDb.execSQL("update verlauf set entfernung0=" + vondist + ",entfernung=" + vondist + " where _id=" + bisid);
				}
				cursor2 = localDb.rawQuery("select _id,entfernung0,entfernung,tacho,tsm from verlauf where tsm>" + vontsm + " and sprit=" + neuSprit + " AND kat=0 AND car=" + autoid + " AND teilbetankung=0 order by tsm limit 1", null);
				hatneu2 = false;
				if (cursor2.moveToFirst()) {
					neubisid = cursor2.getLong(0);
					zwdouble = cursor2.getDouble(3);
					vontacho = cursor2.getDouble(1);

					if (vontacho == 0.0) {
						hatneu2 = true;
					}
				}
				cursor2.close();
				if (hatneu2) {
					localDb.execSQL("update verlauf set entfernung0=" + (zwdouble - bisdist) + " where _id=" + neubisid);
					Verbrauch.setVollBetankung(neubisid);
				}
			}
		}
		cursor.close();
	}

	/**
	 * Creates the remote photo folder. An already existing folder raises
	 * CreateFolderErrorException, which is caught like every other error, so repeated runs go on.
	 */
	private void createFotoFolder() {
		try {
			mDbxClient.files().createFolder("/" + dropboxFotoFolder);
		} catch (CreateFolderErrorException e) {
			if (e.errorValue.isPath()) {
				e.errorValue.getPathValue().isConflict();
			}
		} catch (Exception e) {
		}
	}

	private void syncFotos() {
		// Workflow sync photos
		// -------------------------------------
		// read local photos into localFotos
		// read remote photos into remoteFotos
		// if remote photo missing, upload photo
		// if local photo missing, download photo

		safRootStr = Datei.getSafDirAsString();
		// Asks for the photo subfolder of the chosen tree, with the flag set to true.
		if (!safRootStr.equals("0"))
			safFotoDir = Datei.getSafDirAsDocumentFile(safRootStr, MyApp.SAF_PHOTO_DIR, true);

		if (safRootStr.equals("0")) {
			// Photos go local. Check if path exists and if not, create it
			File fphoto = new File(Datei.getPhotoPath());
			// The plain directory is created here only below Android 11 (API level R).
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && !fphoto.exists())
				fphoto.mkdirs();
		}

		readLocalFotos();
		readRemoteFotos();

		// Photos are compared by name only: a name present on both sides is not transferred, even
		// if the contents differ.
		for (Map.Entry<String, Boolean> entry : localFotos.entrySet()) {
			String fileName = entry.getKey();
			if (!remoteFotos.containsKey(fileName)) {
				// upload
				uploadFoto(fileName);
			}
		}
		for (Map.Entry<String, Boolean> entry : remoteFotos.entrySet()) {
			String fileName = entry.getKey();
			if (!localFotos.containsKey(fileName)) {
				// download
				downloadFoto(fileName);
			}
		}
	}

	/**
	 * The map is cleared and refilled only when the listing succeeds. A null listing or a null
	 * safFotoDir leaves earlier entries in place.
	 */
	private void readLocalFotos() {
		if (safRootStr.equals("0")) {
			final File path = new File(Datei.getPhotoPath());
			String[] filelist = path.list();
			if (filelist != null) {
				localFotos.clear();
				for (String filename : filelist) {
					localFotos.put(filename, true);
				}
			}
		} else {
			if (safFotoDir != null) {
				DocumentFile files[] = safFotoDir.listFiles();
				localFotos.clear();
				for (DocumentFile file: files)
					localFotos.put(file.getName(), true);
			}
		}
	}

	/**
	 * Collects every page of the folder listing into one list before filling remoteFotos. Any
	 * failure is only logged, and the map keeps what it held before.
	 */
	private void readRemoteFotos() {
		try {
			ListFolderResult dbfolder = mDbxClient.files().listFolder("/" + dropboxFotoFolder);
			List<Metadata> entries;
			if (dbfolder != null) {
				entries = new ArrayList<>(dbfolder.getEntries());
				// a large folder comes in pages
				ListFolderResult more = dbfolder;
				while (more.getHasMore()) {
					more = mDbxClient.files().listFolderContinue(more.getCursor());
					entries.addAll(more.getEntries());
				}
				FileMetadata filemeta;
				if (entries != null) {
					remoteFotos.clear();
					for (int i = 0; i < entries.size(); i++) {
						filemeta = (FileMetadata) entries.get(i);
						if (filemeta != null)
							remoteFotos.put(filemeta.getName(), true);
					}
				}
			}
		} catch (Exception e) {
			Log.e(SYNC_TAG, "ERROR:" + e.toString());
		}
	}

	/**
	 * Uploads in overwrite mode from either the plain photo path or the SAF document of that name.
	 * A missing SAF file is skipped, and errors are only logged.
	 */
	private void uploadFoto(String filename) {
		if (safRootStr.equals("0")) {
			FileInputStream inputStream = null;
			String absPath = Datei.getPhotoPath() + filename;

			try {
				File file = new File(absPath);
				inputStream = new FileInputStream(file);
				mDbxClient.files().uploadBuilder("/" + dropboxFotoFolder + "/" + filename).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
			} catch (DbxException e) {
				Log.e(SYNC_TAG, "Something went wrong while uploading foto");
			} catch (FileNotFoundException e) {
				Log.e(SYNC_TAG, "Foto not found");
			} catch (IOException e) {
				Log.e(SYNC_TAG, "Foto upload IOerror: " + e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			if (safFotoDir != null) {
				DocumentFile file = safFotoDir.findFile(filename);
				if (file != null) {
					InputStream inputStream = null;

					try {
						inputStream = MyApp.getAppCtx().getContentResolver().openInputStream(file.getUri());
						mDbxClient.files().uploadBuilder("/" + dropboxFotoFolder + "/" + filename).withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
					} catch (DbxException e) {
						Log.e(SYNC_TAG, "Something went wrong while uploading foto");
					} catch (FileNotFoundException e) {
						Log.e(SYNC_TAG, "Foto not found");
					} catch (IOException e) {
						Log.e(SYNC_TAG, "Foto upload IOerror: " + e);
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads into a new file named after the remote entry, either under the plain photo path or
	 * as a SAF document created with MyApp.MIMETYPE_PHOTO. Errors are only logged.
	 */
	private void downloadFoto(String filename) {
		if (safRootStr.equals("0")) {
			String absPath = Datei.getPhotoPath() + filename;
			File fphoto = new File(absPath);
			OutputStream out = null;

			try {
				out = new BufferedOutputStream(new FileOutputStream(fphoto));
				mDbxClient.files().download("/" + dropboxFotoFolder + "/" + filename, null).download(out);
			} catch (DbxException e) {
				Log.e(SYNC_TAG, "Something went wrong while downloading: " + e);
			} catch (FileNotFoundException e) {
				Log.e(SYNC_TAG, "File not found: " + e);
			} catch (IOException e) {
				Log.e(SYNC_TAG, "Foto Download IOException: " + e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(SYNC_TAG, "IOException:" + e);
					}
				}
			}
		} else {
			if (safFotoDir != null) {
				DocumentFile fotofile = safFotoDir.createFile(MyApp.MIMETYPE_PHOTO, filename);
				if (fotofile != null) {
					OutputStream out = null;

					try {
						out = new BufferedOutputStream(MyApp.getAppCtx().getContentResolver().openOutputStream(fotofile.getUri()));
						mDbxClient.files().download("/" + dropboxFotoFolder + "/" + filename, null).download(out);
					} catch (DbxException e) {
						Log.e(SYNC_TAG, "Something went wrong while downloading: " + e);
					} catch (FileNotFoundException e) {
						Log.e(SYNC_TAG, "File not found: " + e);
					} catch (IOException e) {
						Log.e(SYNC_TAG, "Foto Download IOException: " + e);
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								Log.e(SYNC_TAG, "IOException:" + e);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Dismisses only a showing dialog and ignores exceptions from a window that is gone. The flag
	 * is cleared in either case.
	 */
	public void dismissDialog() {
		try {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		} catch (Exception e) {}
		MyApp.syncDialogShowing = false;
	}

	/**
	 * Exceptions from show are ignored, and syncDialogShowing is set true even then.
	 */
	public void showDialog() {
		try {
			if (mDialog != null) {
				mDialog.show();
			}
		} catch (Exception e) {}
		MyApp.syncDialogShowing = true;
	}

}
