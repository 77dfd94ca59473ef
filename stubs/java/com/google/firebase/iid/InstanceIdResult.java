package com.google.firebase.iid;

/**
 * Stand-in for Firebase's InstanceIdResult, named as MMM calls it: a() is the token.
 */
public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String a() {
        return token;
    }
}
