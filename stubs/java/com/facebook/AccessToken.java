// Stand-in for the Facebook SDK: the token of a signed-in stand-in account.
package com.facebook;

public class AccessToken {

    final String userId;
    final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }
}
