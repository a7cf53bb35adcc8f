// Stand-in for the trading server: users, accounts and groups over REST, to a password-grant token or to an API-key session.
// Run: java stubs/tradingserver/TradingServer.java [PORT] [DATA_FILE]   (loopback only; 8990 and stubs/tradingserver/trading-server.txt by default)
package tradingserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.SecretKeySpec;

public final class TradingServer {

    public static final Path DATA_FILE = Paths.get("stubs", "tradingserver", "trading-server.txt");

    /**
     * Fields of each kind of record; the last field takes the rest of the line.
     */
    private static final Map<String, Integer> FIELDS = Map.of("client", 2, "operator", 2, "token-lifetime", 1, "api-key", 2,
            "keepalive-timeout", 1, "broker", 1, "business-unit", 2, "user-group", 3, "user", 3, "account", 3);
    private static final long LOGIN_TTL_MS = 30000;
    private static final Pattern JSON_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    private static final class Session {
        String id;
        PublicKey apiKey;
        byte[] challenge;
        BigInteger modulus;
        BigInteger secret;
        BigInteger publicValue;
        long attemptTime;
        byte[] sharedSecret;
        long lastNonce;
        long lastSeen;
    }

    private final Map<String, List<String[]>> records = new HashMap<>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private TradingServer(final Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            final String kind = line.split("\\s+", 2)[0];
            final String[] fields = line.split("\\s+", FIELDS.get(kind) + 1);
            records.computeIfAbsent(kind, k -> new ArrayList<>()).add(fields);
        }
    }

    public static void main(final String[] args) throws Exception {
        final HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8990, args.length > 1 ? Paths.get(args[1]) : DATA_FILE);
        System.out.println("Trading server stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Starts on the loopback address; port 0 picks a free one.
     */
    public static HttpServer start(final int port, final Path dataFile) throws IOException {
        final TradingServer tradingServer = new TradingServer(dataFile);
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", tradingServer::handle);
        server.start();
        return server;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            final String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("POST") && path.equals("/oauth/token")) {
                body = token(exchange, request);
            } else if (method.equals("POST") && path.equals("/api/v1/login/attempt")) {
                body = loginAttempt(request);
            } else if (method.equals("POST") && path.equals("/api/v1/login/confirm")) {
                body = loginConfirm(request);
            } else if (!bearer(exchange) && !signed(exchange)) {
                throw new Refusal(401, "unauthorized");
            } else if (method.equals("POST") && path.equals("/api/v1/login/keepalive")) {
                body = "{}";
            } else if (method.equals("GET")) {
                body = resource(path, exchange.getRequestURI().getQuery());
            } else {
                throw new Refusal(404, "not found");
            }
            status = 200;
        } catch (Refusal e) {
            status = e.status;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        } catch (Exception e) {
            status = 400;
            body = "{\"error\":\"bad request: " + e.getClass().getSimpleName() + "\"}";
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(final int status, final String message) {
            super(message);
            this.status = status;
        }
    }

    // Password grant: the client in HTTP Basic, the operator in the form.
    private String token(final HttpExchange exchange, final String request) {
        final Map<String, String> form = new HashMap<>();
        for (String pair : request.split("&")) {
            final String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (find("client", r -> ("Basic " + Base64.getEncoder().encodeToString((r[1] + ":" + r[2]).getBytes(StandardCharsets.UTF_8))).equals(authorization)).isEmpty())
            throw new Refusal(401, "invalid_client");
        if (!"password".equals(form.get("grant_type")))
            throw new Refusal(400, "unsupported_grant_type");
        if (find("operator", r -> r[1].equals(form.get("username")) && r[2].equals(form.get("password"))).isEmpty())
            throw new Refusal(400, "invalid_grant");
        final long lifetime = Long.parseLong(find("token-lifetime", r -> true).get(0)[1]);
        final String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + lifetime * 1000);
        return "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + lifetime + "}";
    }

    private boolean bearer(final HttpExchange exchange) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer "))
            return false;
        final Long expiry = tokens.get(authorization.substring(7));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    // API key, step 1: a challenge to sign and the server's half of a Diffie-Hellman exchange.
    private String loginAttempt(final String request) throws Exception {
        final String apiKeyId = json(request).get("api_key_id");
        final List<String[]> apiKeys = find("api-key", r -> r[1].equals(apiKeyId));
        if (apiKeys.isEmpty())
            throw new Refusal(401, "unknown api key");
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(2048);
        final KeyPair keyPair = generator.generateKeyPair();
        final DHPublicKey publicKey = (DHPublicKey) keyPair.getPublic();
        final Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.apiKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(apiKeys.get(0)[2])));
        session.challenge = new byte[32];
        random.nextBytes(session.challenge);
        session.modulus = publicKey.getParams().getP();
        session.secret = ((DHPrivateKey) keyPair.getPrivate()).getX();
        session.publicValue = publicKey.getY();
        session.attemptTime = System.currentTimeMillis();
        sessions.put(session.id, session);
        final Base64.Encoder base64 = Base64.getEncoder();
        return "{\"session_id\":\"" + session.id + "\",\"challenge\":\"" + base64.encodeToString(session.challenge)
                + "\",\"dh_base\":\"" + base64.encodeToString(publicKey.getParams().getG().toByteArray())
                + "\",\"dh_modulus\":\"" + base64.encodeToString(session.modulus.toByteArray()) + "\",\"ttl\":\"" + LOGIN_TTL_MS + "\"}";
    }

    // API key, step 2: the signed challenge proves the key; both sides derive the same session secret.
    private String loginConfirm(final String request) throws Exception {
        final Map<String, String> fields = json(request);
        final Session session = sessions.get(String.valueOf(fields.get("session_id")));
        if (session == null || session.sharedSecret != null || System.currentTimeMillis() - session.attemptTime > LOGIN_TTL_MS)
            throw new Refusal(401, "no such login attempt");
        final Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(session.apiKey);
        signature.update(session.challenge);
        if (!signature.verify(Base64.getDecoder().decode(fields.get("signature")))) {
            sessions.remove(session.id);
            throw new Refusal(401, "bad signature");
        }
        final BigInteger clientKey = new BigInteger(Base64.getDecoder().decode(fields.get("dh_key")));
        session.sharedSecret = clientKey.modPow(session.secret, session.modulus).toByteArray();
        session.lastSeen = System.currentTimeMillis();
        return "{\"dh_key\":\"" + Base64.getEncoder().encodeToString(session.publicValue.toByteArray())
                + "\",\"keepalive_timeout\":" + keepaliveTimeout() + "}";
    }

    // A request of a live session whose HMAC-SHA384 over method, path, query, nonce and session id checks out, with a rising nonce.
    private boolean signed(final HttpExchange exchange) throws Exception {
        final String nonce = exchange.getRequestHeaders().getFirst("X-Lansaren-Nonce");
        final String signature = exchange.getRequestHeaders().getFirst("X-Lansaren-Signature");
        final String sessionId = exchange.getRequestHeaders().getFirst("X-Lansaren-Session-Id");
        final Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || session.sharedSecret == null || nonce == null || signature == null)
            return false;
        if (System.currentTimeMillis() - session.lastSeen > keepaliveTimeout()) {
            sessions.remove(session.id);
            return false;
        }
        final URI uri = exchange.getRequestURI();
        final String payload = exchange.getRequestMethod() + uri.getPath().toLowerCase() + (uri.getQuery() == null ? "" : uri.getQuery())
                + "X-Lansaren-Nonce=" + nonce + "&X-Lansaren-Session-Id=" + session.id;
        final Mac mac = Mac.getInstance("HmacSHA384");
        mac.init(new SecretKeySpec(session.sharedSecret, "HmacSHA384"));
        if (!MessageDigest.isEqual(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)), Base64.getDecoder().decode(signature))
                || Long.parseLong(nonce) <= session.lastNonce)
            return false;
        if (uri.getPath().equals("/api/v1/login/keepalive") && !("session_id=" + session.id).equals(uri.getQuery()))
            return false;
        session.lastNonce = Long.parseLong(nonce);
        session.lastSeen = System.currentTimeMillis();
        return true;
    }

    private String resource(final String path, final String query) {
        final String[] parts = path.substring(1).split("/");
        final String id = parts[parts.length - 1];
        switch (path.substring(0, path.length() - (parts.length > 3 ? id.length() + 1 : 0))) {
            case "/api/v1/brokers":
                return array("broker", r -> true, "broker_id");
            case "/api/v1/business-units/for-broker":
                return array("business-unit", r -> r[2].equalsIgnoreCase(id), "business_unit_id");
            case "/api/v1/user-groups/for-business-unit":
                return array("user-group", r -> r[2].equalsIgnoreCase(id), "user_group_id", null, "user_group_name");
            case "/api/v1/users":
                if (id.equals("by-filter")) {
                    final String filter = query == null ? "" : query.replaceFirst("^filter=", "").toLowerCase();
                    return array("user", r -> r[3].toLowerCase().contains(filter), "user_id", "user_group_id", "username");
                }
                return one(array("user", r -> r[1].equalsIgnoreCase(id), "user_id", "user_group_id", "username"));
            case "/api/v1/user-accounts/for-user":
                return array("account", r -> r[2].equalsIgnoreCase(id), "account_id", "user_id", "account_name");
            case "/api/v1/user-accounts":
                return one(array("account", r -> r[1].equalsIgnoreCase(id), "account_id", "user_id", "account_name"));
            default:
                throw new Refusal(404, "not found");
        }
    }

    /**
     * The records of a kind as a JSON array; names[i] is the key of field i + 1 (null leaves it out).
     */
    private String array(final String kind, final Predicate<String[]> filter, final String... names) {
        return find(kind, filter).stream().map(r -> {
            final List<String> members = new ArrayList<>();
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null)
                    members.add("\"" + names[i] + "\":\"" + r[i + 1].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            return "{" + String.join(",", members) + "}";
        }).collect(Collectors.joining(",", "[", "]"));
    }

    private static String one(final String array) {
        if (array.equals("[]"))
            throw new Refusal(404, "not found");
        return array.substring(1, array.length() - 1);
    }

    private List<String[]> find(final String kind, final Predicate<String[]> filter) {
        return records.getOrDefault(kind, List.of()).stream().filter(filter).collect(Collectors.toList());
    }

    private long keepaliveTimeout() {
        return Long.parseLong(find("keepalive-timeout", r -> true).get(0)[1]);
    }

    private static Map<String, String> json(final String text) {
        final Map<String, String> fields = new HashMap<>();
        final Matcher matcher = JSON_FIELD.matcher(text);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }
}
