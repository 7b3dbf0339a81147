/*
 * Stand-in for the sign-in options (sign-in service, not served here): what the app asks for.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false, new ArrayList<>());

    private final boolean mEmail;
    private final List<Scope> mScopes;

    private GoogleSignInOptions(boolean email, List<Scope> scopes) {
        mEmail = email;
        mScopes = scopes;
    }

    public static class Builder {
        private boolean mEmail;
        private final List<Scope> mScopes;

        public Builder(GoogleSignInOptions options) {
            mEmail = options.mEmail;
            mScopes = new ArrayList<>(options.mScopes);
        }

        public Builder requestEmail() {
            mEmail = true;
            return this;
        }

        public Builder requestScopes(Scope scope, Scope... more) {
            mScopes.add(scope);
            mScopes.addAll(Arrays.asList(more));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(mEmail, mScopes);
        }
    }
}
