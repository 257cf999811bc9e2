/*
 * Slash paths into the flattened configuration that match ConfigParser's path-map keys and are
 * read by UploadBackend.
 */
package com.huawei.agconnect.agcp;

/**
 * upload backend key
 *
 */
public interface UploadKey {

    String KEY_GW_URL = "/agcgw/url";
    String KEY_GW_BACKURL = "/agcgw/backurl";

    String KEY_APP_ID = "/client/app_id";
    String KEY_CLIENT_ID = "/client/client_id";
    String KEY_CLIENT_SECRET = "/client/client_secret";
    String KEY_COLLECTOR_URL = "/service/analytics/collector_url";
}
