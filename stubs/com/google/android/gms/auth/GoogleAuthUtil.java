/*
 * Stand-in for Google Play services' token source (com.google.android.gms.auth.GoogleAuthUtil),
 * as google-api-client-android's GoogleAccountCredential calls it. It gives a token for a Google
 * account ("com.google") that the device's AccountManager holds: the auth token stored there for
 * the scope, else "token-<account name>". An account the device does not hold raises
 * GoogleAuthException.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		AccountManager am = AccountManager.get(context);
		for (Account account : am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				String token = am.peekAuthToken(account, scope);
				return token != null ? token : "token-" + accountName;
			}
		}
		throw new GoogleAuthException("BadUsername: no account " + accountName);
	}

	public static String getToken(Context context, Account account, String scope) throws IOException, GoogleAuthException {
		return getToken(context, account.name, scope);
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
