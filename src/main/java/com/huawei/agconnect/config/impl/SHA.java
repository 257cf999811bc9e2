/*
 * Returns the 32-byte SHA-256 digest of the given bytes.
 */
package com.huawei.agconnect.config.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA digest
 *
 */
public class SHA {
    public static byte[] sha256(byte[] data) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
