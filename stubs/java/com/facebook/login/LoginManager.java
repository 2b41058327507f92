// Stand-in for the Facebook SDK sign-in: signs in the stand-in account named by the system
// properties facebook.account.id (empty or absent means nobody signs in, a cancel) and
// facebook.account.email.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        String id = System.getProperty("facebook.account.id", "");
        if (id.isEmpty()) {
            callback.onCancel();
        } else {
            callback.onSuccess(new LoginResult(new AccessToken(id, System.getProperty("facebook.account.email"))));
        }
    }
}
