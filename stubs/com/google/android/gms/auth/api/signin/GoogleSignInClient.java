/* Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient; see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	private final Context context;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Context context, GoogleSignInOptions options) {
		this.context = context;
		this.options = options;
	}

	/** The intent of the account chooser; a run answers it (see GoogleSignIn). */
	public Intent getSignInIntent() {
		Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
		intent.setPackage("com.google.android.gms");
		intent.putExtra("scopes", options.getScopeUris());
		return intent;
	}

	public Task<Void> signOut() {
		return Tasks.forResult(null);
	}
}
