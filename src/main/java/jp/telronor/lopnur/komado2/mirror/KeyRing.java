/*
 * Static helpers for purchase data: reversible XOR masking of Base64 data for the billing key and
 * developer payload, a SHA-256 fingerprint tying a product id to the device build, and 16 random
 * bytes taken from a UUID.
 */
package jp.telronor.lopnur.komado2.mirror;

import android.os.Build;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.UUID;

public class KeyRing {
    private static final String salt1 = "";
    private static String billingKey = "";
    private static final byte[] modDev = new byte[] {};

    private KeyRing() {
    }

    private static String decodeKey(String key64Value) {
        // The mask repeats every 8 bytes, and the result is returned as Base64 again, not as raw
        // bytes.
        byte[] m = new byte[] {};
        byte[] input = Base64.decode(key64Value, Base64.DEFAULT);
        for (int i = 0; i < input.length; i++) {
            input[i] ^= m[i % 8];
        }
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    public static String getBinllingKey() {
        return decodeKey(billingKey);
    }

    public static String encodeDevpayload(byte[] encbuf) {
        byte[] encoded = new byte[encbuf.length];
        for (int i = 0; i < encbuf.length; i++) {
            // XOR with the repeating mask; decodeDevpayload applies the same XOR after Base64
            // decoding, so the two methods are inverses.
            encoded[i] = (byte) (encbuf[i] ^ modDev[i % modDev.length]);
        }
        return Base64.encodeToString(encoded, Base64.DEFAULT);
    }

    public static byte[] decodeDevpayload(String str) {
        byte[] encoded = Base64.decode(str, Base64.DEFAULT);
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] ^= modDev[i % modDev.length];
        }
        return encoded;
    }

    public static byte[] makePurchaseFingerprint(String productId) {
        // Build time and fingerprint are fixed for a system build, so the digest is stable for a
        // given device build and product; null is returned on failure.
        String encoded = Long.toString(Build.TIME);
        String source = Build.FINGERPRINT + salt1 + encoded + productId;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(source.getBytes("UTF-8"));
            return digest;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static byte[] makePayloadNumbers() {
        UUID uuid = UUID.randomUUID();

        byte[] buff16 = new byte[16];
        ByteBuffer byteBuffer = ByteBuffer.wrap(buff16);
        // ByteBuffer writes big-endian, most significant half first.
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        return buff16;
    }

}
