/*
 * Mutable holder read by Backend.postFile. type, version, appid and clientid become form fields in
 * that order, and the file is read whole as the file part. The token becomes the Authorization
 * header, and hosts are tried in list order.
 */
package com.huawei.agconnect.crash.symbol.lib.https;

import java.io.File;
import java.util.List;

/**
 * Upload request: a mapping (type 1) or symbol (type 0) file and the collector hosts to send it to
 *
 */
public class UploadRequest {
    /**
     * Sent as decimal text; BackendStub stores type "1" under mapping/ and any other value under
     * symbol/.
     */
    private int type;
    private List<String> hosts;
    private String version;
    private String token;
    private String appid;
    private String clientid;
    /**
     * Its name becomes the part's filename; a null file makes postFile throw.
     */
    private File file;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
