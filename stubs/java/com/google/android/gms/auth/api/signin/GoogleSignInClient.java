// Stand-in for Google sign-in (Play services): makes the Intent for the sign-in screen. The host
// plays that screen and returns the same Intent as the activity result; it carries the stand-in
// account named by the system properties google.account.id (empty or absent: no account, nobody
// signs in) and google.account.email (only when the email was requested).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        String id = System.getProperty("google.account.id", "");
        if (!id.isEmpty()) {
            intent.putExtra(GoogleSignIn.EXTRA_ID, id);
            if (options.email) {
                intent.putExtra(GoogleSignIn.EXTRA_EMAIL, System.getProperty("google.account.email"));
            }
        }
        return intent;
    }
}
