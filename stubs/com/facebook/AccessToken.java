/*
 * Stand-in for the Facebook SDK's AccessToken (a sign-in service, not rebuilt). The current token
 * is only ever one that a login result carried; the stand-in makes none up.
 */
package com.facebook;

public class AccessToken {
    private static AccessToken current = null;
    private final String userId;
    private final long expiresAt;

    public AccessToken(String userId, long expiresAt) {
        this.userId = userId;
        this.expiresAt = expiresAt;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }

    public String getUserId() {
        return userId;
    }
}
