// Stand-in for Google sign-in (Play services): hands out the client and reads the signed-in
// account back from the sign-in screen's result Intent.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

/**
 * Ignores the activity argument, and when no account was signed in, getResult gives null in this
 * stub, unlike Play services, which throws.
 */
public class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_ID = "google.account.id";
    static final String EXTRA_EMAIL = "google.account.email";

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        final GoogleSignInAccount account = data == null || !data.hasExtra(EXTRA_ID) ? null
                : new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_EMAIL));
        return new Task<GoogleSignInAccount>() {
            @Override
            public boolean isSuccessful() {
                return account != null;
            }

            @Override
            public GoogleSignInAccount getResult() {
                return account;
            }
        };
    }
}
