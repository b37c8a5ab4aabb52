/* Stand-in for Play services' token source that GoogleAccountCredential calls: a token for a Google account the
 * device's AccountManager holds (its stored token for the scope, else "token-<name>"). */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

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

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
		AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
	}
}
