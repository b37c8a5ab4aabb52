/* Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptions; see GoogleSignIn. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(new ArrayList<String>(), false);

	private final List<String> scopes;
	private final boolean email;

	private GoogleSignInOptions(List<String> scopes, boolean email) {
		this.scopes = scopes;
		this.email = email;
	}

	String[] getScopeUris() {
		return scopes.toArray(new String[0]);
	}

	public static final class Builder {
		private final List<String> scopes;
		private boolean email;

		public Builder(GoogleSignInOptions options) {
			scopes = new ArrayList<>(options.scopes);
			email = options.email;
		}

		public Builder requestEmail() {
			email = true;
			return this;
		}

		public Builder requestScopes(Scope scope, Scope... scopes) {
			this.scopes.add(scope.getScopeUri());
			for (Scope s : scopes)
				this.scopes.add(s.getScopeUri());
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(scopes, email);
		}
	}
}
