/*
 * Builds string-typed ClassField entries; SecurityConfig uses it for the key-component entries in
 * its output map.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;

/**
 * Class Fields
 *
 */
class ClassFields {
    private static final String RES_TYPE_STRING = "string";

    static ClassField newString(String name, String value) {
        return new ClassFieldImpl(RES_TYPE_STRING, name, value);
    }
}
