/*
 * Tests ConfigParser on a temporary JSON file that has a top-level client and agcgw, plus an
 * appInfos list with entries for packages "b" and "a.debug". They check that values are keyed by
 * JSON path and that resource names are "agc_" plus the uppercase hex SHA-256 of the path. They
 * also check how configuration_version decides whether a matching package entry replaces values.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigParserTest {
    /**
     * In this entry the top-level app_id "2" differs from the nested client.app_id "3". That shows
     * which one each version reads.
     */
    private static final String DEBUG = "{\"package_name\":\"a.debug\",\"app_id\":\"2\",\"client\":{\"app_id\":\"3\"},"
            + "\"agcgw\":{\"url\":\"gw.debug\"}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigParser parse(String version, String pkgName) throws Exception {
        File file = folder.newFile();
        // The base values are client.app_id "1", client.package_name "a" and agcgw.url "gw".
        Files.write(file.toPath(), ("{\"configuration_version\":\"" + version + "\",\"client\":{\"app_id\":\"1\","
                + "\"package_name\":\"a\"},\"agcgw\":{\"url\":\"gw\"},\"appInfos\":[{\"package_name\":\"b\"},"
                + DEBUG + "]}").getBytes(StandardCharsets.UTF_8));
        ConfigParser parser = new ConfigParser();
        parser.parse(file, pkgName);
        return parser;
    }

    @Test
    public void valuesAreNamedByPathHash() throws Exception {
        ConfigParser parser = parse("1.0", "a.debug");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("/client/app_id".getBytes(StandardCharsets.UTF_8));
        // "%064X" on the positive BigInteger gives 64 uppercase hex digits with leading zeros, the
        // same as Hex.encodeHexString of the 32-byte digest.
        assertEquals("1", parser.getValues().get(String.format("agc_%064X", new BigInteger(1, digest))).getValue());
        assertEquals("1", parser.getValue("/client/app_id"));
        // Mapping values are keyed by the raw path, not by its hash.
        assertEquals("gw", parser.getMappingValues().get("/agcgw/url"));
    }

    @Test
    public void matchingPackageReplacesValues() throws Exception {
        // With version 2.0, the entry's top-level app_id "2" wins, the package name becomes
        // "a.debug" and agcgw stays "gw".
        ConfigParser v2 = parse("2.0", "a.debug");
        assertEquals("2", v2.getValue("/client/app_id"));
        assertEquals("a.debug", v2.getValue("/client/package_name"));
        assertEquals("gw", v2.getValue("/agcgw/url"));
        // With version 3.0, the entry's client.app_id "3" wins and its agcgw.url "gw.debug"
        // replaces "gw".
        ConfigParser v3 = parse("3.0", "a.debug");
        assertEquals("3", v3.getValue("/client/app_id"));
        assertEquals("a.debug", v3.getValue("/client/package_name"));
        assertEquals("gw.debug", v3.getMappingValues().get("/agcgw/url"));
    }

    @Test
    public void noMatchOrBadVersionReplacesNothing() throws Exception {
        // Package "c" matches no entry, and version "three" is not a number, so both keep the base
        // values.
        assertEquals("1", parse("3.0", "c").getValue("/client/app_id"));
        ConfigParser badVersion = parse("three", "a.debug");
        assertEquals("1", badVersion.getValue("/client/app_id"));
        assertEquals("a", badVersion.getValue("/client/package_name"));
    }
}
