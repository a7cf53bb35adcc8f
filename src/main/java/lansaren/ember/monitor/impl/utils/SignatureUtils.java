package lansaren.ember.monitor.impl.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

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

    /**
     * Signs with SHA256withECDSA. The key is an EC private key in PKCS#8, as base64 text; PEM
     * armour lines and line breaks are allowed.
     */
    public static byte[] sign(byte[] data, String privateKey) {
        try {
            final byte[] key = Base64.getMimeDecoder().decode(privateKey.replaceAll("-----[A-Z ]+-----", ""));
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(key)));
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
