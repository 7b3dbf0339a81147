/*
 * Stand-in for the Google sign-in client (sign-in service, not served here): see GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    private final SharedPreferences mPreferences;

    GoogleSignInClient(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * The account picker's intent; its result carries GoogleSignIn.EXTRA_ACCOUNT_NAME.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(mPreferences);
        return Tasks.forResult(null);
    }
}
