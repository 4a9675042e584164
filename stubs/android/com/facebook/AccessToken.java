// Stand-in for the Facebook SDK's AccessToken (its login path is never taken).
package com.facebook;

public class AccessToken {

    private String token;

    public String getToken() {
        return token;
    }
}
