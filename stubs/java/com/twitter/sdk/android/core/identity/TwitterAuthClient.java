// Stand-in for Twitter Kit sign-in: signs in the stand-in account named by the system properties
// twitter.account.id (numeric; empty or absent means nobody signs in) and twitter.account.email.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        String id = System.getProperty("twitter.account.id", "");
        if (id.isEmpty()) {
            callback.failure(new TwitterException("Nobody signed in"));
        } else {
            callback.success(new Result<>(new TwitterSession(Long.parseLong(id))));
        }
    }

    public void requestEmail(TwitterSession session, Callback<String> callback) {
        String email = System.getProperty("twitter.account.email", "");
        if (email.isEmpty()) {
            callback.failure(new TwitterException("No email for this account"));
        } else {
            callback.success(new Result<>(email));
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
