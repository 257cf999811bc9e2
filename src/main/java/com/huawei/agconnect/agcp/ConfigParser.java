/*
 * Reads a JSON configuration file, rewrites the identifiers in its "client" section from the
 * "appInfos" entry matching the given package name, then flattens every leaf into two maps.
 * Flattening walks objects recursively and builds slash-joined paths such as "/client/app_id".
 * Each leaf is stored under its path in mappingValues and under a hashed resource name in mValues.
 * Both maps and the parsed tree are instance state that parse clears or replaces, so the getters
 * reflect only the latest parse, and getValue finds nothing before one.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.huawei.agconnect.config.impl.Hex;
import com.huawei.agconnect.config.impl.SHA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.gradle.api.logging.Logging;

/**
 * Config Parsing
 *
 */
class ConfigParser {
    private static final char PATH_SEPARATOR = '/';
    private static final String RES_NAME_PREFIX = "agc_";
    private static final String RES_TYPE_STRING = "string";

    /**
     * Keyed by the hashed resource name from toName; each value is a string ClassField holding the
     * leaf text.
     */
    private final Map<String, ClassField> mValues = Maps.newHashMap();

    /**
     * Keyed by the slash path, the same form the UploadKey constants use.
     */
    private final Map<String, String> mappingValues = Maps.newHashMap();

    private JsonElement rootJsonElement;


    void parse(File config, String pkgName) throws FileNotFoundException, NoSuchAlgorithmException, JsonParseException {
        // Clearing first keeps leaves from an earlier file out of the results when parse is called
        // again.
        mValues.clear();
        mappingValues.clear();
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(config), StandardCharsets.UTF_8);
            rootJsonElement = new JsonParser().parse(reader);
            // The rewrite runs before flattening so that the flattened values carry the replaced
            // identifiers.
            replacePkgNameAndAppId(pkgName);
            toResValues(rootJsonElement, "");
        } finally {
            // Closes the reader whether parsing succeeded or threw; exceptions still reach the
            // caller.
            IOUtils.closeQuietly(reader);
        }
    }

    void replacePkgNameAndAppId(String pkgName) {
        final JsonObject root = rootJsonElement.getAsJsonObject();
        JsonArray appInfoArray = root.getAsJsonArray("appInfos");
        // With no appInfos, or an empty array, the tree is left unchanged.
        if (appInfoArray == null || appInfoArray.size() <= 0) {
            return;
        }

        JsonObject appInfo = getObject(appInfoArray, pkgName);
        if (appInfo == null) {
            return;
        }

        // A missing key reads as "", which parseDouble rejects, so version stays 0.0, a warning is
        // logged, and neither branch below runs.
        String configurationVersion = getAsString(root, "configuration_version");
        BigDecimal version = new BigDecimal("0.0");
        try {
            version = BigDecimal.valueOf(Double.parseDouble(configurationVersion));
        } catch (NumberFormatException e) {
            Logging.getLogger(getClass())
                    .warn(String.format(Locale.ENGLISH, "--W- parse configuration_version[%s] error",
                            configurationVersion));
        }

        // replace the old key/value
        if (version.compareTo(new BigDecimal("2.0")) == 0) {
            // Runs only when the version equals 2.0; "2" and "2.0" both match because compareTo
            // ignores scale. It copies app_id and the package name into client, and skips this
            // when app_id is empty or absent.
            String appId = getAsString(appInfo, "app_id");
            if (!"".equals(appId)) {
                JsonObject clientObj = root.getAsJsonObject("client");
                if (clientObj != null) {
                    clientObj.addProperty("app_id", appId);
                    clientObj.addProperty("package_name", pkgName);
                }
            }
        } else if (version.compareTo(new BigDecimal("3.0")) >= 0) {
            // package_name in sub-appinfo(appInfos)
            Set<Entry<String, JsonElement>> entrySet = appInfo.entrySet();
            // For version 3.0 and above, every field of the matching entry is merged into the root
            // by replace, except package_name, which instead sets client.package_name.
            for (Entry<String, JsonElement> entry : entrySet) {
                if ("package_name".equals(entry.getKey())) {
                    JsonObject clientObj = root.getAsJsonObject("client");
                    if (clientObj != null) {
                        clientObj.addProperty("package_name", pkgName);
                    }
                    continue;
                }
                replace(entry.getKey(), entry.getValue(), root);
            }
        }
    }


    /**
     * Replace the JsonObject recursively.
     *
     * @param key key to replace
     * @param value new value
     * @param parent object holding the key
     */
    private void replace(String key, JsonElement value, JsonElement parent) {
        if (value == null || parent == null) {
            return;
        }
        // Objects are walked in step with the same key under the parent. For example, an entry
        // {"client":{"app_id":"x"}} sets root.client.app_id to "x". If the parent has no such
        // child, the recursion stops at the null check, and JSON arrays and nulls are left
        // untouched.
        if (value.isJsonObject()) {
            Set<Entry<String, JsonElement>> entrySet = value.getAsJsonObject().entrySet();
            for (Entry<String, JsonElement> entry : entrySet) {
                replace(entry.getKey(), entry.getValue(), parent.getAsJsonObject().get(key));
            }
        } else if (value.isJsonPrimitive()) {
            parent.getAsJsonObject().add(key, value);
        }
    }

    private JsonObject getObject(JsonArray appInfoArray, String pkgName) {
        // Returns the first entry whose package_name equals pkgName; an entry without that key
        // reads as "", so it matches only an empty pkgName.
        for (int i = 0; i < appInfoArray.size(); i++) {
            JsonObject child = appInfoArray.get(i).getAsJsonObject();
            String packageName = getAsString(child, "package_name");
            if (packageName.equals(pkgName)) {
                return child;
            }
        }
        return null;
    }

    JsonElement getRootJsonElement() {
        return rootJsonElement;
    }

    Map<String, ClassField> getValues() {
        return mValues;
    }

    Map<String, String> getMappingValues() {
        return mappingValues;
    }

    String getValue(String path) {
        String name;
        try {
            // Hashes the path the same way flattening did, so callers pass slash paths; a failure
            // or an absent leaf yields "".
            name = toName(path);
        } catch (Exception e) {
            return "";
        }
        ClassField value = mValues.get(name);
        return (value != null) ? value.getValue() : "";
    }

    /**
     * Each level appends "/" and the key to the path, so agcgw.url under the root path "" becomes
     * "/agcgw/url". Any element that is not an object is treated as a leaf.
     */
    private void toResValues(JsonElement element, String path) throws NoSuchAlgorithmException {
        if (element.isJsonObject()) {
            JsonObject jsonObj = element.getAsJsonObject();
            for (Entry<String, JsonElement> entry : jsonObj.entrySet()) {
                toResValues(entry.getValue(), path + PATH_SEPARATOR + entry.getKey());
            }
        } else {
            String name = toName(path);
            String value = toValue(element);

            Logging.getLogger(getClass()).info("--I- " + name + "(" + path + ") = " + value);
            mValues.put(name, new ClassFieldImpl(RES_TYPE_STRING, name, value));
            mappingValues.put(path, value);
        }
    }

    /**
     * Returns "" when the object or key is absent, which is why callers compare against "" instead
     * of null.
     */
    private String getAsString(JsonObject jsonObject, String key) {
        if (jsonObject != null) {
            JsonElement element = jsonObject.get(key);
            if (element != null) {
                return element.getAsString();
            }
        }
        return "";
    }

    static String toName(String path) throws NoSuchAlgorithmException {
        // For example, "/client/app_id" becomes "agc_" followed by the 64 hex characters of its
        // SHA-256.
        return RES_NAME_PREFIX + Hex.encodeHexString(SHA.sha256(path.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toValue(JsonElement element) {
        // When getAsString throws, as it does for JSON null or a multi-element array, the
        // element's JSON text is used instead.
        try {
            return element.getAsString();
        } catch (Exception e) {
            return element.toString();
        }
    }
}
