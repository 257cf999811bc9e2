/*
 * Gson fills accessToken from the JSON key access_token; it stays null when that key is absent.
 */
package com.huawei.agconnect.crash.symbol.lib.https;

import com.google.gson.annotations.SerializedName;

/**
 * Client token response
 *
 */
public class ClientTokenResponse {
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
