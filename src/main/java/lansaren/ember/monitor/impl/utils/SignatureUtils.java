package lansaren.ember.monitor.impl.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class SignatureUtils {

    private SignatureUtils() {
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
