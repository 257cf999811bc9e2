/*
 * Encodes bytes as uppercase hex, two digits per byte, high nibble first.
 */
package com.huawei.agconnect.config.impl;

/**
 * Hex encoding
 *
 */
public class Hex {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    public static String encodeHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0xF drops the sign extension of the shift: byte 0xA5 (-91) gives 'A' then '5'.
            sb.append(DIGITS[(b >> 4) & 0xF]).append(DIGITS[b & 0xF]);
        }
        return sb.toString();
    }
}
