/*
 * Keeps one Dropbox API client, shared by all instances, built from an OAuth access token. The
 * token is stored in the "dropbox_prefs" preferences together with its refresh token and expiry.
 * connect takes the tokens from preferences, or from the Dropbox Android Auth result when either
 * is missing. refreshAccessToken renews the access token from the refresh token when expiry is
 * near. initClient builds a client only when none exists, so both methods clear sDbxClient before
 * passing a new token.
 */
package com.garbenia.carcosts.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

@SuppressLint("StaticFieldLeak")
public class Dropbox2 {

    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String refreshTokenPrefsKey = "refresh-token";
    private static final String tokenPrefsKey = "access-token";
    private static final String expiresAtPrefsKey = "expires-at";
    private static final String userPrefsKey = "user-id";
    private static String mAccessToken, mRefreshToken;
    private static long mExpiresAt;
    private static final String dropboxPrefs = "dropbox_prefs";

    private Context mContext;
    /**
     * Static, so every Dropbox2 instance shares this client.
     */
    private static DbxClientV2 sDbxClient;

    public Dropbox2(Context c) {
        // Keeps the application context, which outlives any activity passed in.
        mContext = c.getApplicationContext();
    }
    public void showToast(String errorMessage) {
        Toast error = Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG);
        error.show();
    }

    /**
     * Uses the stored tokens when both are present. Otherwise it saves and uses the credential
     * from Auth.getDbxCredential. If neither source yields an access token, no client is built and
     * dropboxAPI2 is not set.
     */
    public void connect() {
        // first check if the refresh-token and access-token are in shared preferences
        SharedPreferences prefs = mContext.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        String refreshToken = prefs.getString(refreshTokenPrefsKey, null);
        String accessToken = prefs.getString(tokenPrefsKey, null);
        long expiresAt = prefs.getLong(expiresAtPrefsKey, 0);

        if (refreshToken != null && accessToken != null) {
            // Keeps an existing client, since initClient builds one only when sDbxClient is null.
            initClient(accessToken);
        }
        // otherwise get the tokens from the Dropbox library
        else {
            DbxCredential credentials = null;
            try {
                // Returns null when no Auth flow has finished; that case is only logged.
                credentials = Auth.getDbxCredential();
                if(credentials != null) {
                    refreshToken = credentials.getRefreshToken();
                    accessToken = credentials.getAccessToken();
                    expiresAt = credentials.getExpiresAt();
                }
                else
                    Log.e("Credential", "credential is NULL!");
            }
            catch(Exception e) {
                Log.e("Exception", e.toString());
            }
            if (refreshToken != null)
                prefs.edit().putString(refreshTokenPrefsKey, refreshToken).apply();
            if (accessToken != null) {
                prefs.edit().putString(tokenPrefsKey, accessToken).apply();
                prefs.edit().putLong(expiresAtPrefsKey, expiresAt).apply();
                // Cleared so that initClient builds a client with the new token instead of keeping
                // the old one.
                sDbxClient = null;
                initClient(accessToken);

                Helper.savePref("dropboxAPI2", true);
            }
        }
    }

    private void initClient(String accessToken) {
        if (sDbxClient == null) {
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CarCosts").build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
        }
    }

    /**
     * Returns true only when a refresh ran and produced a new access token. Example: with no
     * stored expiry, the default 0 gives a negative remaining time, so a refresh is tried. With 5
     * hours (18,000,000 ms) left and force false, it returns false at once and changes nothing.
     */
    public boolean refreshAccessToken(boolean force) {
        boolean returnValue = false;

        SharedPreferences prefs = mContext.getSharedPreferences("dropbox_prefs", Context.MODE_PRIVATE);
        String refreshToken = prefs.getString(refreshTokenPrefsKey, null);

        long currentTimeMillis = System.currentTimeMillis();
        long expiresAt = prefs.getLong(expiresAtPrefsKey, 0);

        long remaining = (expiresAt - currentTimeMillis);
        // refresh if less than 3 hours remain or if forced
        if(remaining < 10800000L || force) {
            // Create Dropbox client
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("CarCosts").build();
            // The refresh uses the stored refresh token and app key. The access token and expiry
            // given here are replaced by the refreshed ones read below.
            DbxCredential credential = new DbxCredential("dummy", 0L, refreshToken, "YOUR_DROPBOX_APP_KEY");
            try {
                credential.refresh(requestConfig);
                String accessToken = credential.getAccessToken();
                expiresAt = credential.getExpiresAt();

                if(accessToken != null) {
                    prefs.edit().putString(tokenPrefsKey, accessToken).apply();
                    prefs.edit().putLong(expiresAtPrefsKey, expiresAt).apply();
                    sDbxClient = null;
                    initClient(accessToken);
                    returnValue = true;
                }
                else
                    Log.e("DROPBOX ERROR","New access-token is NULL");
            }
            catch(DbxException e) {
                Log.e("DROPBOX EXCEPTION", ""+e);
            }
        }
        else {
            return false;
        }

        // After a failed refresh, a client is built from the stored token only if none exists yet.
        if(!returnValue) {
            String accessToken = prefs.getString(tokenPrefsKey, null);
            initClient(accessToken);
        }
        return returnValue;
    }

    public DbxClientV2 getClient() {
        return sDbxClient;
    }

    public void removeClient() {
        sDbxClient = null;
    }

    /**
     * The expires-at entry is left in place, so both hasSaved checks turn false while an expiry
     * remains stored.
     */
    public static void removeSavedToken(Context c) {
        // remove the token from shared preferences, in case it's stored
        SharedPreferences prefs = c.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        prefs.edit().remove(tokenPrefsKey).apply();
        prefs.edit().remove(refreshTokenPrefsKey).apply();
    }

    public static boolean hasSavedToken(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        String token = prefs.getString(tokenPrefsKey, null);
        return (token != null);
    }
    public static boolean hasSavedRefreshToken(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        String token = prefs.getString(refreshTokenPrefsKey, null);
        return (token != null);
    }
    /**
     * Stores only the access token; the refresh token and expiry stay as they were.
     */
    public static void saveToken(Context c, String token) {
        SharedPreferences prefs = c.getSharedPreferences(dropboxPrefs, Context.MODE_PRIVATE);
        prefs.edit().putString(tokenPrefsKey, token).apply();
    }
}
