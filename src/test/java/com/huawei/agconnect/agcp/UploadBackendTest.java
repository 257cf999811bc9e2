/*
 * Runs UploadBackend against BackendStub on a local port, with the config values in a map keyed by
 * UploadKey constants. The collector list starts with a second free port that nothing listens on.
 * Each successful upload therefore shows that the listed hosts are tried in turn until one
 * answers. The tests cover getting a token from the gateway or its back-up URL. They also cover
 * storing uploaded bytes unchanged under appid/version/mapping or symbol.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.BackendStub;

public class UploadBackendTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, String> values = new HashMap<>();
    private HttpServer server;
    private Path stored;

    /**
     * Binding port 0 gets a port chosen by the OS, which is released when the socket closes. It is
     * free at that moment but could be taken later.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        int port = freePort();
        stored = folder.newFolder().toPath();
        server = BackendStub.start(port, stored, "cid", "secret");
        values.put(UploadKey.KEY_GW_URL, "http://127.0.0.1:" + port);
        values.put(UploadKey.KEY_APP_ID, "123");
        values.put(UploadKey.KEY_CLIENT_ID, "cid");
        values.put(UploadKey.KEY_CLIENT_SECRET, "secret");
        // The first collector host is a port nothing listens on, so an upload can only succeed
        // through the second one.
        values.put(UploadKey.KEY_COLLECTOR_URL, "http://127.0.0.1:" + freePort() + ", http://127.0.0.1:" + port);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void clientTokenFromGatewayOrBackUp() throws Exception {
        assertNotNull(UploadBackend.getClientToken(values));
        // The working URL moves to the back-up key and the main key points at a dead port, so a
        // token now needs the fallback.
        values.put(UploadKey.KEY_GW_BACKURL, values.get(UploadKey.KEY_GW_URL));
        values.put(UploadKey.KEY_GW_URL, "http://127.0.0.1:" + freePort());
        assertNotNull(UploadBackend.getClientToken(values));
        // The stub answers 401 to a wrong secret, which gives null.
        values.put(UploadKey.KEY_CLIENT_SECRET, "wrong");
        assertNull(UploadBackend.getClientToken(values));
        // With the server stopped, both gateway URLs fail and the result is null even with the
        // right secret.
        server.stop(0);
        values.put(UploadKey.KEY_CLIENT_SECRET, "secret");
        assertNull(UploadBackend.getClientToken(values));
    }

    @Test
    public void uploadsStoreTheSentFile() throws Exception {
        String token = UploadBackend.getClientToken(values);
        File file = folder.newFile("a.so");
        // NUL, 0xFF, CRLF and "--" check that binary content and boundary-like bytes pass through
        // the multipart body unchanged.
        byte[] data = {'a', 0, (byte) 0xFF, '\r', '\n', '-', '-'};
        Files.write(file.toPath(), data);
        assertEquals(0, UploadBackend.uploadMapping(values, "1.0", token, file).getCode());
        // BackendStub stores files as appid/version/mapping-or-symbol/filename under the temp
        // folder.
        assertArrayEquals(data, Files.readAllBytes(stored.resolve("123/1.0/mapping/a.so")));
        assertEquals(0, UploadBackend.uploadSymbol(values, "2.0", token, file).getCode());
        assertArrayEquals(data, Files.readAllBytes(stored.resolve("123/2.0/symbol/a.so")));
        // A token the stub never issued gets a 401, which gives null, and no version folder is
        // created.
        assertNull(UploadBackend.uploadSymbol(values, "3.0", "wrong", file));
        assertFalse(Files.exists(stored.resolve("123/3.0")));
    }
}
