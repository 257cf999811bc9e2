package com.huawei.agconnect.crash.symbol.lib.https;

/**
 * Upload response: the server's result code (0 is success) and message
 *
 */
public class UploadResponse {
    /**
     * Gson leaves 0 when the field is absent, which reads as success.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
