package com.huawei.agconnect.config.impl;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES key derivation
 *
 */
public class Keys {
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 128;

    /**
     * Build the AES-128 key: the three components XORed are the password, sl the salt of PBKDF2.
     */
    public static SecretKey buildAesKey(byte[] rx, byte[] ry, byte[] rz, byte[] sl) throws GeneralSecurityException {
        // Length comes from rx. A shorter ry or rz throws, and their extra bytes are ignored.
        byte[] mixed = new byte[rx.length];
        for (int i = 0; i < mixed.length; i++) {
            mixed[i] = (byte) (rx[i] ^ ry[i] ^ rz[i]);
        }
        // The password is the hex text of the XOR, not its raw bytes. 128 bits give a 16-byte AES
        // key.
        PBEKeySpec spec = new PBEKeySpec(Hex.encodeHexString(mixed).toCharArray(), sl, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
