/*
 * Computes a keyed MAC over a string, using a JCA algorithm that the caller names.
 */
package lansaren.ember.monitor.impl.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class HashUtils {

    private HashUtils() {
    }

    /**
     * MAC of the payload's UTF-8 bytes, e.g. algorithm "HmacSHA384".
     */
    public static byte[] hash(String payload, byte[] key, String algorithm) {
        try {
            final Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            // An unknown algorithm or an unusable key is rethrown as an unchecked exception, so
            // callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
