/*
 * Runs a Dropbox token refresh off the UI thread and reports the outcome to a callback on the UI
 * thread. Any exception, including a missing refresh token or a failed refresh, is kept and passed
 * to onError.
 */
package com.garbenia.carcosts.common;

import android.content.Context;
import android.os.AsyncTask;

public class UpgradeTokenTask extends AsyncTask<Void, Void, Boolean> {

	public interface Callback {
		void onUpgradeComplete();
		void onError(Exception e);
	}

	private final Context mContext;
	private final Callback mCallback;
	private Exception mException;

	public UpgradeTokenTask(Context context, Callback callback) {
		// The application context keeps the task from holding an Activity during the background
		// work.
		mContext = context.getApplicationContext();
		mCallback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			Dropbox2 dbx = new Dropbox2(mContext);
			dbx.connect();
			// Checked after connect. Both failures become exceptions, so the single catch handles
			// every error the same way.
			if (!Dropbox2.hasSavedRefreshToken(mContext))
				throw new IllegalStateException("no refresh token");
			if (!dbx.refreshAccessToken(true))
				throw new IllegalStateException("token refresh failed");
			return true;
		} catch (Exception e) {
			mException = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result)
			mCallback.onUpgradeComplete();
		else
			mCallback.onError(mException);
	}
}
