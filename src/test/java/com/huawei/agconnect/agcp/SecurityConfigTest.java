package com.huawei.agconnect.agcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.android.builder.model.ClassField;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class SecurityConfigTest {
    private static final String PLAIN = "a value of more than one block";
    private static final Map<String, ClassField> VALUES = ImmutableMap.of("v", ClassFields.newString("v", PLAIN));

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
        assertTrue(value.matches("00[0-9A-F]{32}([0-9A-F]{32})+"));
        assertTrue(value.length() > 2 + 32 + 2 * PLAIN.length());
    }

    @Test
    public void emptyComponentGivesRandomKeys() throws Exception {
        assertNotEquals(keys(SecurityConfig.encrypt(VALUES, "")), keys(SecurityConfig.encrypt(VALUES, "")));
    }
}
