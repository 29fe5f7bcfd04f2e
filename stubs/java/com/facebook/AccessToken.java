// A stand-in for the Facebook SDK (not the real library): the signed-in user's token and the
// permissions it was granted.
package com.facebook;

import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static AccessToken current;

    private final String token;
    private final Set<String> permissions;

    public AccessToken(String token, Set<String> permissions) {
        this.token = token;
        this.permissions = new HashSet<>(permissions);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
