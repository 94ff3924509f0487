/*
 * Hashes a string with a named MessageDigest algorithm and returns lowercase hex, two characters
 * per digest byte. A null input, a null algorithm or an unknown algorithm yields null rather than
 * an exception.
 */
package jp.co.soltavex.legemon.billing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Digest {
    public static final String hash(String input, String algorithm) {
        if (input == null || algorithm == null) {
            return null;
        }

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        digest.reset();
        // getBytes uses the platform default charset, so non-ASCII input can hash differently on
        // different platforms.
        digest.update(input.getBytes());
        byte[] hashBytes = digest.digest();
        StringBuffer stringBuffer = new StringBuffer();
        // Two lowercase hex digits per byte, high nibble first
        for (int length = hashBytes.length, i = 0; i < length; i++) {
            stringBuffer.append(Integer.toHexString((hashBytes[i] >> 4) & 0xF));
            stringBuffer.append(Integer.toHexString(hashBytes[i] & 0xF));
        }

        return stringBuffer.toString();
    }
}
