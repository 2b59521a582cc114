/*
 * Computes the lowercase SHA-256 hex of UTF-8 text; channelName uses it to derive a client's push
 * topic.
 */
package me.garrevo.android.sdk.core.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHasher {

    /**
     * The lowercase hex of the text's SHA-256 digest.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            // BigInteger(1, …) reads the 32 bytes as a positive number, and %064x pads to 64 hex
            // digits so a digest that starts with zero bytes keeps its full length.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The push topic of a client.
     */
    public static String channelName(String clientCode) {
        return hash(clientCode);
    }
}
