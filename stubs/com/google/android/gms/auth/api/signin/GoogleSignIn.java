/*
 * Stand-in for Google Play services sign-in (com.google.android.gms.auth.api.signin.GoogleSignIn),
 * which needs Play services on a device. getClient gives a client whose sign-in intent a run
 * answers (like the account chooser would) with a result intent naming the account in the extra
 * AccountManager.KEY_ACCOUNT_NAME ("authAccount"); getSignedInAccountFromIntent yields that
 * account, or fails with status 12501 (sign-in cancelled) when the result names none.
 * Task and Tasks are the real play-services-tasks classes.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (email == null || email.isEmpty())
			return Tasks.forException(new ApiException(new Status(12501, "sign-in cancelled")));
		return Tasks.forResult(new GoogleSignInAccount(email));
	}
}
