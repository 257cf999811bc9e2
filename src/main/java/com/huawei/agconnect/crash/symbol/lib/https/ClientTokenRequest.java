/*
 * Mutable holder for the token request: Backend.postJson puts the client id and secret into the
 * JSON body and tries the hosts in list order.
 */
package com.huawei.agconnect.crash.symbol.lib.https;

import java.util.List;

/**
 * Client token request: the client credentials and the gateway hosts to ask
 *
 */
public class ClientTokenRequest {
    private String appId;
    private String clientId;
    private String clientSecret;
    /**
     * Earlier hosts are tried first; a null list makes post throw a NullPointerException.
     */
    private List<String> hosts;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }
}
