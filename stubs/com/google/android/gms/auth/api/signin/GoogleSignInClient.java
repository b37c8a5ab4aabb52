/* Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient; see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

	/** The intent of the account chooser; a run answers it (see GoogleSignIn). */
	public Intent getSignInIntent() {
		return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
	}

	public Task<Void> signOut() {
		return Tasks.forResult(null);
	}
}
