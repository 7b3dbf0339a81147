/*
 * Stand-in for the Google sign-in service (not served here). The sign-in intent asks the user for
 * an account; the account that the user's choice brings back (EXTRA_ACCOUNT_NAME of the result)
 * is remembered in the app's preferences until signOut, as the real service remembers it.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_ACCOUNT_NAME = "authAccount";

    private static final String PREFS = "google_sign_in";
    private static final String KEY_ACCOUNT = "account";

    /**
     * The application context of the last call that had one; the result intent brings none.
     */
    private static Context sAppContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(prefs(context));
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String name = prefs(context).getString(KEY_ACCOUNT, null);
        return name == null ? null : new GoogleSignInAccount(name);
    }

    /**
     * Succeeds with the chosen account and remembers it; a result without one fails.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(EXTRA_ACCOUNT_NAME);
        if (name == null) {
            return Tasks.forException(new IllegalStateException("Sign-in cancelled: no account chosen"));
        }
        prefs(sAppContext).edit().putString(KEY_ACCOUNT, name).apply();
        return Tasks.forResult(new GoogleSignInAccount(name));
    }

    private static SharedPreferences prefs(Context context) {
        sAppContext = context.getApplicationContext();
        return sAppContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void forget(SharedPreferences preferences) {
        preferences.edit().remove(KEY_ACCOUNT).apply();
    }
}
