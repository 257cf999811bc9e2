/*
 * Tests SecurityConfig. encrypt must keep the value under its own name and add four key entries;
 * these are the same across calls for a non-empty component and differ when the component is
 * empty. It must also write the value as hex. The last test installs a blocking SecureRandom
 * provider as the strong algorithm. It then checks that the bytes getSecureRandom returns stay
 * unchanged afterwards.
 */
package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.builder.model.ClassField;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Uninterruptibles;

import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SecurityConfigTest {
    /**
     * 30 bytes, which is more than one 16-byte block.
     */
    private static final String PLAIN = "a value of more than one block";
    private static final Map<String, ClassField> VALUES = ImmutableMap.of("v", ClassFields.newString("v", PLAIN));

    /**
     * Collects every entry except "v" into a sorted map and asserts exactly four, so the key
     * entries can be compared as a whole.
     */
    private static Map<String, String> keys(Map<String, ClassField> encrypted) {
        Map<String, String> keys = new TreeMap<>();
        encrypted.forEach((name, field) -> keys.put(name, field.getValue()));
        keys.remove("v");
        assertEquals(4, keys.size());
        return keys;
    }

    @Test
    public void componentGivesStableKeysAndEncryptedValues() throws Exception {
        Map<String, ClassField> first = SecurityConfig.encrypt(VALUES, "component");
        assertEquals(keys(first), keys(SecurityConfig.encrypt(VALUES, "component")));
        String value = first.get("v").getValue();
        // The value is "00", then 32 hex digits, then one or more groups of 32 hex digits (16
        // bytes each).
        assertTrue(value.matches("00[0-9A-F]{32}([0-9A-F]{32})+"));
        // 2 + 32 + 2 × 30 = 94, so the hex after the first 34 digits must be longer than the
        // plaintext's 60 hex digits.
        assertTrue(value.length() > 2 + 32 + 2 * PLAIN.length());
    }

    @Test
    public void emptyComponentGivesRandomKeys() throws Exception {
        // Two calls with an empty component must produce different key entries.
        assertNotEquals(keys(SecurityConfig.encrypt(VALUES, "")), keys(SecurityConfig.encrypt(VALUES, "")));
    }

    @Test
    public void slowStrongSourceLeavesDefaultRandomAlone() throws Exception {
        // Saved so that finally restores it, because the property is global to the JVM.
        String strong = Security.getProperty("securerandom.strongAlgorithms");
        Provider slow = new Provider("Slow", "1.0", "a strong source that blocks") { };
        slow.put("SecureRandom.Slow", SlowRandom.class.getName());
        Security.addProvider(slow);
        // The value uses the algorithm:provider form that SecureRandom.getInstanceStrong reads, so
        // it picks SlowRandom.
        Security.setProperty("securerandom.strongAlgorithms", "Slow:Slow");
        try {
            byte[] bytes = SecurityConfig.getSecureRandom(16);
            byte[] copy = bytes.clone();
            // SlowRandom fills its array only after 3.5 s. A 1 s wait after getSecureRandom
            // returns gives such a late write time to reach the returned bytes if they were
            // shared.
            Thread.sleep(1000);
            assertArrayEquals(copy, bytes);
        } finally {
            Security.setProperty("securerandom.strongAlgorithms", strong);
            Security.removeProvider("Slow");
        }
    }

    /** Answers half a second after getSecureRandom stops waiting, as a starved entropy pool. */
    public static class SlowRandom extends SecureRandomSpi {
        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            // sleepUninterruptibly ignores interrupts, so an interrupt to the waiting thread
            // cannot cut the delay short.
            Uninterruptibles.sleepUninterruptibly(3500, TimeUnit.MILLISECONDS);
            // Every byte becomes 1, so a late write would show against the saved copy.
            Arrays.fill(bytes, (byte) 1);
        }

        @Override
        protected byte[] engineGenerateSeed(int size) {
            return new byte[size];
        }
    }
}
