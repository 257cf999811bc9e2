/*
 * Builds the two HTTP requests of the upload flow. One is a JSON client-credentials token request
 * and the other a multipart form upload of one file. Both are sent through post, which tries each
 * host in list order and returns the first answer parsed by Gson. Each failure is logged and gives
 * null instead of an exception: an unreadable file, a connection error, a status of 300 or above,
 * or unparsable JSON. Callers must check for null.
 */
package com.huawei.agconnect.crash.symbol.lib.https;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * HTTP calls to the token gateway and the file collector, each host in turn
 *
 */
public class Backend {
    private static final String TOKEN_PATH = "/oauth2/v1/token";
    private static final String UPLOAD_PATH = "/symbol/v1/upload";

    /**
     * The body is {"client_id":…,"client_secret":…,"grant_type":"client_credentials"}, and no
     * Authorization header is sent.
     */
    public static <T> T postJson(ClientTokenRequest request, Class<T> type) {
        JsonObject body = new JsonObject();
        body.addProperty("client_id", request.getClientId());
        body.addProperty("client_secret", request.getClientSecret());
        body.addProperty("grant_type", "client_credentials");
        return post(request.getHosts(), TOKEN_PATH, "application/json", null, bytes(body.toString()), type);
    }

    public static <T> T postFile(UploadRequest request, Class<T> type) {
        // The same boundary goes into the Content-Type passed to post, which is how the server
        // splits the parts.
        String boundary = "agcp" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four text fields come before the file part; type is sent as decimal text, for example
        // "1".
        String[][] fields = {{"type", String.valueOf(request.getType())}, {"version", request.getVersion()},
            {"appid", request.getAppid()}, {"clientid", request.getClientid()}};
        try {
            for (String[] field : fields) {
                out.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0]
                        + "\"\r\n\r\n" + field[1] + "\r\n"));
            }
            out.write(bytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + request.getFile().getName() + "\"\r\n\r\n"));
            // The whole file is read into memory and written as raw bytes, with no encoding.
            out.write(Files.readAllBytes(request.getFile().toPath()));
            // The CRLF ends the file content, and the trailing "--" marks the closing delimiter.
            out.write(bytes("\r\n--" + boundary + "--\r\n"));
        } catch (IOException e) {
            AGCLogger.error("read " + request.getFile() + " failed: " + e.getMessage());
            // A read failure returns null before any host is contacted.
            return null;
        }
        return post(request.getHosts(), UPLOAD_PATH, "multipart/form-data; boundary=" + boundary,
                request.getToken(), out.toByteArray(), type);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static <T> T post(List<String> hosts, String path, String contentType, String token, byte[] body,
            Class<T> type) {
        for (String host : hosts) {
            String url = (host.contains("://") ? "" : "https://") + host.trim() + path;
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Each host attempt is bounded by 30 s to connect and 30 s to read.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                if (token != null) {
                    // The token is sent verbatim as the Authorization value.
                    conn.setRequestProperty("Authorization", token);
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // A status of 300 or above is raised as an IOException, so the catch below logs it
                // and the loop tries the next host.
                if (conn.getResponseCode() >= 300) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " " + conn.getResponseMessage());
                }
                return new Gson().fromJson(IOUtils.toString(conn.getInputStream(), StandardCharsets.UTF_8), type);
            } catch (IOException | JsonParseException e) {
                AGCLogger.warn("request " + url + " failed: " + e.getMessage());
            }
        }
        // Reached when the host list is empty or every host failed.
        return null;
    }
}
