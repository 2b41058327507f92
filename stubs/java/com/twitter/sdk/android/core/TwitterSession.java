// Stand-in for Twitter Kit: the session of the signed-in Twitter user.
package com.twitter.sdk.android.core;

public class TwitterSession {

    private final long id;

    public TwitterSession(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
