/* Stand-in for Play services' Google sign-in: a run answers the sign-in intent, as the account chooser would, with a
 * result naming the account in the extra AccountManager.KEY_ACCOUNT_NAME; none means cancelled. */
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
		if (email == null || email.isEmpty())
			return Tasks.forException(new ApiException(new Status(12501, "sign-in cancelled")));
		return Tasks.forResult(new GoogleSignInAccount(email));
	}
}
