/*
 * Stand-in for a signed-in Google account (sign-in service, not served here).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {

    public static final String ACCOUNT_TYPE = "com.google";

    private final String mEmail;

    GoogleSignInAccount(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }

    public Account getAccount() {
        return new Account(mEmail, ACCOUNT_TYPE);
    }
}
