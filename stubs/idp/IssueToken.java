// Stand-in for the identity provider: issues a bearer token (RS256 JWT) for a user name, signed
// with stubs/idp/token-signing.key, whose public half the monitor trusts (token-signing.pub).
// Run: java stubs/idp/IssueToken.java USER [HOURS]
package idp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public final class IssueToken {

    public static final Path KEY_FILE = Paths.get("stubs", "idp", "token-signing.key");

    private IssueToken() {
    }

    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java stubs/idp/IssueToken.java USER [HOURS]");
            System.exit(2);
        }
        System.out.println(issue(args[0], args.length > 1 ? Long.parseLong(args[1]) * 3600 : 12 * 3600));
    }

    /**
     * Signs a token for whatever user name it is given, with no login or credential check, unlike
     * an identity provider, which authenticates the user first; the claims carry no issuer or
     * audience.
     */
    public static String issue(final String user, final long lifetimeSeconds) throws Exception {
        final long now = System.currentTimeMillis() / 1000;
        final String name = user.replace("\\", "\\\\").replace("\"", "\\\"");
        final String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
        final String claims = "{\"sub\":\"" + name + "\",\"preferred_username\":\"" + name + "\",\"iat\":" + now
                + ",\"exp\":" + (now + lifetimeSeconds) + "}";
        final Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        final String content = base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        final Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(privateKey());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + base64.encodeToString(signature.sign());
    }

    private static PrivateKey privateKey() throws Exception {
        final String pem = new String(Files.readAllBytes(KEY_FILE), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }
}
