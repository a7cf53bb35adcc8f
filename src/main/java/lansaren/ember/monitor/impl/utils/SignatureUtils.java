package lansaren.ember.monitor.impl.utils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SignatureUtils {

    private static final String HMAC_SHA384 = "HmacSHA384";

    private SignatureUtils() {
    }

    /**
     * True when signature is the HMAC-SHA384 of data under key. The comparison takes the same time
     * wherever the first difference is.
     */
    public static boolean verifyHmacSha384(byte[] data, byte[] signature, byte[] key) {
        try {
            final Mac mac = Mac.getInstance(HMAC_SHA384);
            mac.init(new SecretKeySpec(key, HMAC_SHA384));
            return MessageDigest.isEqual(mac.doFinal(data), signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
