/*
 * Stand-in for the OAuth credential of a Google account (part of the sign-in service, not served
 * here): it signs each request of the Drive client with the selected account and the scopes.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer {

    private final String mScope;
    private Account mSelectedAccount;

    private GoogleAccountCredential(String scope) {
        mScope = scope;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential("oauth2:" + String.join(" ", scopes));
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        mSelectedAccount = account;
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        if (mSelectedAccount != null) {
            request.getHeaders().setAuthorization("Bearer " + mSelectedAccount.name + " " + mScope);
        }
    }
}
