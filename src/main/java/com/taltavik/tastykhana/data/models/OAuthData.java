/*
 * Holds one access token and a login flag. The token comes from the access_token key, while the
 * flag has no key and stays false unless setIsLogedIn sets it.
 */
package com.taltavik.tastykhana.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * Token reply of /oauth2/token (also the "token" object of the social login reply). It is stored
 * per country with Gson, so the login flag is a plain field that travels with it.
 */
public class OAuthData {
    @SerializedName("access_token")
    private String mToken;

    /**
     * True for a customer token (password or social login), false for the client token.
     */
    private boolean mIsLogedIn;

    public OAuthData() {
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public boolean isLogedIn() {
        return mIsLogedIn;
    }

    /**
     * The flag stays false until this is called with true, and the token setter does not change
     * it.
     */
    public void setIsLogedIn(boolean isLogedIn) {
        this.mIsLogedIn = isLogedIn;
    }
}
