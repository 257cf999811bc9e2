/*
 * Encrypts resource values. It derives four 16-byte components, publishes each as a hex resource
 * under a fixed name, builds an AES key from them, and replaces every input value with the hex of
 * a zero byte, the IV and the AES-CBC ciphertext. With a non-empty encryptComponent, the
 * components are slices of its SHA-256, so they repeat for the same seed; otherwise they come from
 * SecureRandom. The output is a TreeMap sorted by name.
 */
package com.huawei.agconnect.agcp;

import com.android.builder.internal.ClassFieldImpl;
import com.android.builder.model.ClassField;
import com.google.common.collect.Maps;
import com.huawei.agconnect.config.impl.Hex;
import com.huawei.agconnect.config.impl.Keys;
import com.huawei.agconnect.config.impl.SHA;
import com.huawei.agconnect.crash.symbol.lib.log.AGCLogger;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

class SecurityConfig {
    /**
     * Fixed resource names under which encrypt publishes the four components next to the encrypted
     * values.
     */
    private static final String RX_NAME = "agc_D96112F0F656550C8068DE16CF313478D253DDAF4E18EEE01F6D94CA6DD5013F";
    private static final String RY_NAME = "agc_1F79ACBA9BD8A7666759524C3052C88689CBB5873811854517CBBE65DC268EAA";
    private static final String RZ_NAME = "agc_F56D9E20C47154729D3F411FD73FA2BDDF0330EB0A9873ACC352CC371FC5A767";
    private static final String SL_NAME = "agc_B9EAB77AB7FDFB9A9577EEAC5B15C13D00CD198883FD8D2BCF6CD048B1DB8EAC";


    /**
     * Input names and types are kept; an input whose name matches a component name overwrites that
     * entry, because inputs are written after the components.
     */
    static Map<String, ClassField> encrypt(Map<String, ClassField> resValues, String encryptComponent)
            throws UnsupportedEncodingException, GeneralSecurityException {

        Map<String, ClassField> outResValues = Maps.newTreeMap();

        byte[] rx = getRandom(encryptComponent, Type.RX);
        String rxValue = Hex.encodeHexString(rx);
        byte[] ry = getRandom(encryptComponent, Type.RY);
        String ryValue = Hex.encodeHexString(ry);
        byte[] rz = getRandom(encryptComponent, Type.RZ);
        String rzValue = Hex.encodeHexString(rz);
        byte[] sl = getRandom(encryptComponent, Type.SL);
        String slValue = Hex.encodeHexString(sl);

        outResValues.put(RX_NAME, ClassFields.newString(RX_NAME, rxValue));
        outResValues.put(RY_NAME, ClassFields.newString(RY_NAME, ryValue));
        outResValues.put(RZ_NAME, ClassFields.newString(RZ_NAME, rzValue));
        outResValues.put(SL_NAME, ClassFields.newString(SL_NAME, slValue));

        SecretKey key = Keys.buildAesKey(rx, ry, rz, sl);
        for (Entry<String, ClassField> entry : resValues.entrySet()) {
            ClassField cf = entry.getValue();
            byte[] encrypted = encryptAes128(key, cf.getValue().getBytes("UTF-8"));
            String encryptedValue = Hex.encodeHexString(encrypted);
            outResValues.put(entry.getKey(), new ClassFieldImpl(cf.getType(), cf.getName(), encryptedValue));
        }

        return outResValues;
    }

    private static byte[] encryptAes128(SecretKey key, byte []text) throws GeneralSecurityException {
        // encrypt
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Without explicit parameters the provider picks a random IV, which is read back and
        // stored, so equal plain values encrypt to different output.
        cipher.init(Cipher.ENCRYPT_MODE, key);

        byte[] cipherText = cipher.doFinal(text);
        byte[] iv = cipher.getIV();
        if (iv == null) {
            throw new GeneralSecurityException("Fail to receive IV.");
        }

        // Layout is a zero byte, the 16-byte IV, then the ciphertext; a 5-byte value pads to one
        // block, giving 1+16+16 = 33 bytes, or 66 hex characters.
        byte[] cipherTextWithIv = new byte[iv.length + cipherText.length + 1];

        cipherTextWithIv[0] = 0x0;
        System.arraycopy(iv, 0, cipherTextWithIv, 1, iv.length);
        System.arraycopy(cipherText, 0, cipherTextWithIv, iv.length + 1, cipherText.length);

        return cipherTextWithIv;
    }

    /**
     * getInstanceStrong can block waiting for entropy, so it runs on its own thread with a
     * 3-second wait; on timeout the thread is interrupted and a default SecureRandom fills a fresh
     * array.
     */
    static byte[] getSecureRandom(int size) {
        CountDownLatch countDownLatch = new CountDownLatch(1);
        byte[] bytes = new byte[size];
        RandomThread randomThread = new RandomThread(bytes, countDownLatch);
        randomThread.start();
        try {
            boolean await = countDownLatch.await(3, TimeUnit.SECONDS);
            if (!await) {
                AGCLogger.warn("await failed, use default random");
                randomThread.interrupt();
                final SecureRandom random = new SecureRandom();
                byte[] defaultBytes = new byte[size];
                random.nextBytes(defaultBytes);
                return defaultBytes;
            }
        } catch (InterruptedException e) {
            AGCLogger.warn("await InterruptedException");
        }
        return randomThread.getRandom();
    }

    /**
     * Writes into the caller's array and counts the latch down only after every byte is filled.
     */
    static class RandomThread extends Thread {
        private final byte[] bytes;
        private final CountDownLatch latch;

        RandomThread(byte[] bytes, CountDownLatch latch) {
            this.bytes = bytes;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                final SecureRandom secureRandom = SecureRandom.getInstanceStrong();
                secureRandom.nextBytes(bytes);
                latch.countDown();
            } catch (NoSuchAlgorithmException e) {
                AGCLogger.warn("NoSuchAlgorithmException " + e.getMessage());
            }
        }

        public byte[] getRandom() {
            return bytes;
        }
    }

    /**
     * Each type takes a 16-character slice of the 64-character hex hash chosen by its ordinal: RX
     * takes 0–16, RY 16–32, RZ 32–48 and SL 48–64. The slice's UTF-8 bytes, which are hex
     * characters and are not decoded, become the component.
     */
    private static byte[] getRandom(String encryptSeed, Type type) {
        if (encryptSeed == null || "".equals(encryptSeed)) {
            return getSecureRandom(16);
        }

        byte[] bytes = new byte[16];
        try {
            String encoded = Hex.encodeHexString(
                SHA.sha256(encryptSeed.getBytes("UTF-8")));
            if (encoded.length() == 64) {
                bytes = encoded.substring(
                    type.ordinal() * 16, (type.ordinal() * 16) + 16)
                        .getBytes("UTF-8");
            }
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e)  {
            bytes = new byte[16];
        }

        return bytes;
    }

    /**
     * Reordering or inserting constants changes which hash slice each component receives.
     */
    enum Type {
        RX,
        RY,
        RZ,
        SL
    }
}
