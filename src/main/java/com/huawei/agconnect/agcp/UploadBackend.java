/*
 * Sends build files to a backend using values from the flattened config path map. getClientToken
 * exchanges the app id, client id and secret for an access token, trying the gateway URL and an
 * optional backup URL. uploadMapping and uploadSymbol post a file along with the app version, ids
 * and the given token prefixed by "Bearer ". They differ only in the type code, 1 for mapping and
 * 0 for symbol files.
 */
package com.huawei.agconnect.agcp;

import com.huawei.agconnect.crash.symbol.lib.https.Backend;
import com.huawei.agconnect.crash.symbol.lib.https.ClientTokenRequest;
import com.huawei.agconnect.crash.symbol.lib.https.ClientTokenResponse;
import com.huawei.agconnect.crash.symbol.lib.https.UploadRequest;
import com.huawei.agconnect.crash.symbol.lib.https.UploadResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Upload data to backend
 *
 */
public class UploadBackend {

    /**
     * Get client token
     *
     * @param jsonValues path-value map
     * @return clientToken
     */
    public static String getClientToken(Map<String, String> jsonValues) {
        ClientTokenRequest request = new ClientTokenRequest();
        request.setAppId(jsonValues.get(UploadKey.KEY_APP_ID));
        request.setClientId(jsonValues.get(UploadKey.KEY_CLIENT_ID));
        request.setClientSecret(jsonValues.get(UploadKey.KEY_CLIENT_SECRET));

        // The gateway URL is always first; the backup is added only when present and non-empty,
        // giving one or two hosts.
        List<String> hosts = new ArrayList<String>();
        hosts.add(jsonValues.get(UploadKey.KEY_GW_URL));

        String backHost = jsonValues.get(UploadKey.KEY_GW_BACKURL);
        if (backHost != null && !"".equals(backHost)) {
            hosts.add(backHost);
        }
        request.setHosts(hosts);

        ClientTokenResponse response = Backend.postJson(request, ClientTokenResponse.class);
        // A null response yields null instead of a token.
        if (response != null) {
            return response.getAccessToken();
        }
        return null;
    }

    public static UploadResponse uploadMapping(Map<String, String> map, String appVer, String token, File file) {
        return upload(1, map, appVer, token, file);
    }

    public static UploadResponse uploadSymbol(Map<String, String> map, String appVer, String token, File file) {
        return upload(0, map, appVer, token, file);
    }

    private static UploadResponse upload(
            int type,
            Map<String, String> map,
            String appVer,
            String token, File file) {
        UploadRequest request = new UploadRequest();
        String host = map.get(UploadKey.KEY_COLLECTOR_URL);
        // The collector URL may list several comma-separated hosts, so "a,b" gives two; the parts
        // are not trimmed.
        String[] array = host.split(",");

        request.setType(type);
        request.setHosts(Arrays.asList(array));
        request.setVersion(appVer);
        request.setToken("Bearer " + token);
        request.setAppid(map.get(UploadKey.KEY_APP_ID));
        request.setClientid(map.get(UploadKey.KEY_CLIENT_ID));
        request.setFile(file);
        return Backend.postFile(request, UploadResponse.class);
    }
}
