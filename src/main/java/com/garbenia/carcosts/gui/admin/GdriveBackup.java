/*
 * Connects the app to Google Drive for backups and restores data from there. Signing in asks for
 * the drive.file scope; on success the account email goes into the preference
 * "drive_signin_email", a Drive client is built, folders and the DB file are created, and photos
 * are uploaded, each step chained on the previous task's success. Restoring downloads the database
 * to a temporary file, checks it, asks for confirmation, replaces the database and then fetches
 * photos. The stored email decides what setSigninStatus shows, while mDriveServiceHelper exists
 * only after a sign-in in this activity; restore builds its own helper from the saved email.
 */
package com.garbenia.carcosts.gui.admin;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.garbenia.carcosts.R;
import com.garbenia.carcosts.common.Datei;
import com.garbenia.carcosts.common.DriveServiceHelper;
import com.garbenia.carcosts.common.Dropbox2;
import com.garbenia.carcosts.common.Helper;
import com.garbenia.carcosts.common.MyApp;
import com.garbenia.carcosts.gui.common.HelpAssets;

import java.util.Collections;

public class GdriveBackup extends Activity {

	private static final String TAG = "GdriveBackup";
	private static final int REQUEST_CODE_SIGN_IN = 1;
	/**
	 * Set only in handleSignInResult; until then createFolders and uploadPhotos do nothing.
	 */
	private DriveServiceHelper mDriveServiceHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(Helper.getApplicationTheme());
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.admin_gdrive));
		ActionBar actionBar = getActionBar();
		if (actionBar!=null) actionBar.setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.gdrive_backup);
		// Runs first because it disables restore when no email is stored but never enables it; the
		// check below enables restore only when both an email and a stored DB file id exist.
		setSigninStatus();
		if (Helper.getPref("drive_signin_email", null) != null
				&& Helper.getPref("drive_id_db_file", null) != null) {
			findViewById(R.id.gdrive_restore_btn).setEnabled(true);
		}
		// Both buttons go through requestSignIn; the flag chooses between sign-in and sign-out.
		findViewById(R.id.gdrive_signin_btn).setOnClickListener(view -> requestSignIn(false));
		findViewById(R.id.gdrive_signout_btn).setOnClickListener(view -> requestSignIn(true));
		findViewById(R.id.gdrive_restore_btn).setOnClickListener(view -> download_db());
		findViewById(R.id.gdrive_help_btn).setOnClickListener(view -> show_help());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home entry, shown as an up arrow by onCreate, simply closes the screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			// A cancelled or failed sign-in gets no message; only RESULT_OK with data proceeds.
			if (resultCode == RESULT_OK && resultData != null) {
				handleSignInResult(resultData);
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	/**
	 * Starts a sign-in activity if signOut is false.
	 * Signs out if signOut is true.
	 */
	private void requestSignIn(final boolean signOut) {
		GoogleSignInOptions signInOptions =
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestEmail()
						.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
						.build();
		GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);
		// The sign-out task is not awaited: the stored email is cleared and the labels updated at
		// once, which also disables the restore button.
		if (signOut) {
			client.signOut();
			// remove Email From Pref
			Helper.savePref("drive_signin_email", null);
			// set Label SignIn
			setSigninStatus();
		} else {
			// Start the sign-in flow
			startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
		}
	}

	/**
	 * Builds and initializes a {@link DriveServiceHelper} for the signed-in account
	 * and creates the Drive folders and DB file.
	 */
	private void handleSignInResult(Intent result) {
		// Asynchronous: the listener stores the email before anything else so the later
		// setSigninStatus shows the account, and the credential uses the same drive.file scope
		// that sign-in requested.
		GoogleSignIn.getSignedInAccountFromIntent(result)
				.addOnSuccessListener(googleAccount -> {
					Helper.savePref("drive_signin_email", googleAccount.getEmail());
					// Use the authenticated account to sign in to the Drive service.
					GoogleAccountCredential credential =
							GoogleAccountCredential.usingOAuth2(this, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
					credential.setSelectedAccount(googleAccount.getAccount());
					Drive googleDriveService =
							new Drive.Builder(
									AndroidHttp.newCompatibleTransport(),
									new GsonFactory(),
									credential)
									.setApplicationName("CarCostsComplete")
									.build();
					mDriveServiceHelper = new DriveServiceHelper(googleDriveService);
					createFolders();
					// set label signedIn
					setSigninStatus();
				})
				.addOnFailureListener(exception -> {
					// A failed account lookup is only logged; preferences and labels stay as they
					// were.
					Log.e(TAG, "Unable to sign in.", exception);
				});
	}

	private void setSigninStatus() {
		Button signIn = findViewById(R.id.gdrive_signin_btn);
		Button signOut = findViewById(R.id.gdrive_signout_btn);
		TextView statusView = findViewById(R.id.gdrive_status_tv);
		TextView statusDescriptionView = findViewById(R.id.gdrive_status_description_tv);
		// The stored email is the only signed-in test here: signed out disables restore, signed in
		// shows the address and, when "drive_name_approot_folder" is stored, the folder name in
		// bold through Html.fromHtml.
		String email = Helper.getPref("drive_signin_email", null);
		if (email == null) {
			signOut.setVisibility(View.GONE);
			signIn.setVisibility(View.VISIBLE);
			statusView.setText(getString(R.string.gdrive_status_notsignedin));
			statusDescriptionView.setVisibility(View.GONE);
			findViewById(R.id.gdrive_restore_btn).setEnabled(false);
		} else {
			signOut.setVisibility(View.VISIBLE);
			signIn.setVisibility(View.GONE);
			statusDescriptionView.setVisibility(View.VISIBLE);
			statusView.setText(new StringBuilder(getString(R.string.gdrive_status_signedin) + " " + email));
			String text = getString(R.string.gdrive_status_signedin_description);
			String rootFolderName = Helper.getPref("drive_name_approot_folder", null);
			if (rootFolderName != null) text += " "
					+ "<b>"
					+ rootFolderName
					+ "</b>";
			statusDescriptionView.setText(Html.fromHtml(text));
		}
	}

	private void createFolders() {
		if (mDriveServiceHelper != null) {
			// Runs asynchronously; only on success are the labels refreshed, so a folder name
			// saved by then appears, and photos uploaded, so a failure stops the chain after
			// logging.
			mDriveServiceHelper.createFoldersAndDBFile(true)
					.addOnSuccessListener(result -> {
						setSigninStatus();
						uploadPhotos();
					})
					.addOnFailureListener(exception -> {
						Log.e("CREATE_FOLDERS","Error creating folders and DB-file: ", exception);
					});
		}
	}

	private void uploadPhotos() {
		if (mDriveServiceHelper != null) {
			// Only failures are observed; a successful upload gives no feedback.
			mDriveServiceHelper.uploadPhotos()
					.addOnFailureListener(exception -> {
						Log.e("UPLOAD_PHOTOS", "ERROR UPLOADING PHOTOS: ", exception);
					});
		}
	}

	private void download_db() {
		// Uses a helper built from the saved email rather than mDriveServiceHelper, so restore
		// does not depend on a sign-in during this activity; a null helper makes the button do
		// nothing.
		DriveServiceHelper driveServiceHelper = Helper.driveSignInWithEmail(MyApp.getAppCtx());
		if (driveServiceHelper != null) {
			driveServiceHelper.downloadDB()
					.addOnSuccessListener(result -> {
						// The downloaded file sits in the app's files directory under
						// MyApp.TEMP_DB_NAME; only a file that passes Datei.isValidDatabase
						// reaches the confirmation dialog.
						String tempDB = getFilesDir().getAbsolutePath() + "/" + MyApp.TEMP_DB_NAME;
						if (Datei.isValidDatabase(tempDB)) {
							confirmRestore();
						} else {
							showMessageDialog(getString(R.string.admin_msg_file_nodb), false);
						}
					})
					.addOnFailureListener(exception -> {
						// Download failures are only logged, with no dialog for the user.
						Log.e("DOWNLOAD_DB", "ERROR DOWNLOADING DB: ", exception);
					});
		}
	}

	private void download_photos() {
		// Called only after the database was restored; failures are only logged.
		DriveServiceHelper driveServiceHelper = Helper.driveSignInWithEmail(MyApp.getAppCtx());
		if (driveServiceHelper != null) {
			driveServiceHelper.downloadPhotos()
					.addOnFailureListener(exception -> {
						Log.e("GDRIVE RESTORE", "ERROR DOWNLOADING PHOTOS: ", exception);
					});
		}
	}

	/**
	 * Rückfragedialog, ob DB ersetzt werden soll.
	 */
	private void confirmRestore() {
		Resources res = getResources();
		// Only Yes starts readBackup; No and back both leave the current database untouched.
		new AlertDialog.Builder(this)
				.setTitle(res.getString(R.string.admin_msg_restore_title))
				.setMessage(res.getString(R.string.admin_msg_restore))
				.setPositiveButton(res.getString(R.string.dialog_ja), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						readBackup();
					}
				})
				.setNegativeButton(res.getString(R.string.dialog_nein), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.show();
	}

	/**
	 * Starte Restorekopie und downloade ggf. Photos.
	 */
	private void readBackup() {
		// Restores from the temporary file fetched by download_db. A result of 0 starts the photo
		// download without waiting for it and reports success at once; MyApp.errUnknown reports an
		// error; any other code shows no dialog.
		int result = Datei.restoreDatabase(MyApp.TEMP_DB_NAME);
		if (result == 0) {
			download_photos();
			showMessageDialog(getString(R.string.admin_msg_restore_complete), true);
		} else if (result == MyApp.errUnknown) {
			showMessageDialog(getString(R.string.admin_msg_restore_errorUnknown), false);
		} 
	}

	//Meldungsfenster anzeigen.
	private void showMessageDialog(String msg, final boolean restoreSucceeded) {
		// Unlike the export dialog, OK never closes this activity; the flag only decides whether
		// the sync notice follows.
		Resources res = getResources();
		new AlertDialog.Builder(this)
				.setTitle(res.getString(R.string.admin_msg))
				.setMessage(msg)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// After a successful restore with a saved Dropbox refresh token, this calls
						// Helper.showSyncOffMsg.
						if (restoreSucceeded && Dropbox2.hasSavedRefreshToken(GdriveBackup.this)) {
							Helper.showSyncOffMsg(GdriveBackup.this);
						}
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.show();
	}

	private void show_help() {
		// HelpAssets gets the key "content" with "gdrive_help" to choose its text.
		Intent intent = new Intent(this, HelpAssets.class);
		intent.putExtra("content", "gdrive_help");
		startActivity(intent);
	}
}
