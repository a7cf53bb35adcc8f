/*
 * Exposes trading operations as JSON POST endpoints under /api/v1/. Each endpoint passes its
 * headers, raw body, a codec for its request type and a gateway method reference to a shared
 * service helper. That helper first authenticates the caller with prepare, which checks an API key
 * and an HMAC-SHA384 signature over the exact body bytes. It then decodes the body, calls the
 * gateway and turns either the result or any thrown error into an HTTP response. Errors are mapped
 * to statuses in one place, respondWithError.
 */
package lansaren.ember.monitor.impl.controllers.gateway.v1.rest;

import lansaren.ember.message.trade.MutableTradeApiMessage;
import lansaren.ember.message.trade.OrderCancelRequestJsonCodec;
import lansaren.ember.message.trade.OrderMassStatusRequestJsonCodec;
import lansaren.ember.message.trade.OrderNewRequestJsonCodec;
import lansaren.ember.message.trade.OrderReplaceRequestJsonCodec;
import lansaren.ember.message.trade.OrderStatusRequestJsonCodec;
import lansaren.ember.message.trade.oms.PositionRequestJsonCodec;
import lansaren.ember.message.trade.oms.PositionSnapshotJsonCodec;
import lansaren.ember.monitor.impl.error.ApiError;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiAccount;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiAccountRepository;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiGatewayService;
import lansaren.ember.monitor.impl.services.gateway.v1.ApiGatewayServiceException;
import lansaren.ember.monitor.impl.utils.HttpHeaderUtils;
import lansaren.ember.monitor.impl.utils.SignatureUtils;
import lansaren.ember.monitor.impl.utils.TextUtils;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;
import lansaren.json.JsonCodec;
import lansaren.json.JsonCodecException;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * The bean is created when web.gateway.enabled is "true" or absent, so this controller is on by
 * default and any other value turns it off.
 */
@RestController
@RequestMapping(path = "/api/v1/")
@ConditionalOnProperty(value = "web.gateway.enabled", havingValue = "true", matchIfMissing = true)
public final class GatewayRestController {

    private static final Log LOG = LogFactory.getLog(GatewayRestController.class);

    /**
     * Receives every decoded request, together with the account that prepare resolved for it.
     */
    private final ApiGatewayService     gateway;
    /**
     * Resolves an X-API-KEY header to an account whose secret is the HMAC key used for signature
     * checks.
     */
    private final ApiAccountRepository  accounts;

    public GatewayRestController(ApiGatewayService gateway, ApiAccountRepository  accounts) {
        this.gateway = gateway;
        this.accounts = accounts;
    }

    /**
     * Bodies are taken as raw bytes rather than bound objects, so the signature is checked against
     * exactly the bytes that are then decoded.
     */
    @PostMapping(path = "order/new", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> placeOrder(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        return service(headers, body, OrderNewRequestJsonCodec.INSTANCE, ApiGatewayService::placeOrder);
    }

    @PostMapping(path = "order/cancel", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> cancelOrder(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        return service(headers, body, OrderCancelRequestJsonCodec.INSTANCE, ApiGatewayService::cancelOrder);
    }

    @PostMapping(path = "order/replace", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> replaceOrder(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        return service(headers, body, OrderReplaceRequestJsonCodec.INSTANCE, ApiGatewayService::replaceOrder);
    }

    @PostMapping(path = "order/status", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> queryOrder(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        return service(headers, body, OrderStatusRequestJsonCodec.INSTANCE, ApiGatewayService::queryOrder);
    }

    @PostMapping(path = "orders", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> queryOrders(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        return service(headers, body, OrderMassStatusRequestJsonCodec.INSTANCE, ApiGatewayService::queryOrders);
    }

    @PostMapping(path = "positions", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> queryPositions(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        return service(headers, body, PositionRequestJsonCodec.INSTANCE, ApiGatewayService::queryPositions);
    }

    @PostMapping(path = "position/adjust", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<?> adjustPositions(@RequestHeader HttpHeaders headers, @RequestBody byte[] body) {
        // An adjustment is sent as a position snapshot, so this endpoint decodes with the snapshot
        // codec rather than the position request codec.
        return service(headers, body, PositionSnapshotJsonCodec.INSTANCE, ApiGatewayService::adjustPosition);
    }

    /**
     * Used for gateway calls whose result is not sent back: a success is a 200 with an empty
     * string body.
     */
    private <Request> ResponseEntity<?> service(
            HttpHeaders headers,
            byte[] body,
            JsonCodec<Request> decoder,
            ServiceConsumer<Request> function
    ) {
        try {
            // Authentication runs before decoding, so a request that fails any header, signature
            // or content check is never parsed.
            final ApiAccount account = prepare(headers, body);

            // A malformed body throws JsonCodecException here, which respondWithError turns into a
            // 400.
            final Request request = decoder.decode(body);

            function.service(gateway, account, request);

            return ResponseEntity.ok("");

        } catch (Throwable e) {
            return respondWithError(e);
        }
    }

    /**
     * Used for gateway calls whose result is rendered back to the caller as a string.
     */
    private <Request, Response> ResponseEntity<?> service(
            HttpHeaders headers,
            byte[] body,
            JsonCodec<Request> decoder,
            ServiceFunction<Request, Response> function
    ) {
        try {
            final ApiAccount account = prepare(headers, body);

            final Request request = decoder.decode(body);

            final Response response = function.service(gateway, account, request);

            // A result that is a mutable trade message has its destination id overwritten with
            // Long.MIN_VALUE before rendering, which changes the gateway's returned object in
            // place.
            if (response instanceof MutableTradeApiMessage) {
                MutableTradeApiMessage mutant = (MutableTradeApiMessage) response;
                mutant.setDestinationId(Long.MIN_VALUE);
            }

            // If the gateway returns null, toString throws here and the caller gets the generic
            // 500 reply.
            return ResponseEntity.ok(response.toString());

        } catch (Throwable e) {
            return respondWithError(e);
        }
    }

    /**
     * Checks run in a fixed order, and each failure throws: missing key or signature, unknown key,
     * non-hex signature, then HMAC mismatch all give 401. A body with forbidden bytes gives 400,
     * but only once the signature has passed, so a badly signed request with forbidden bytes still
     * gets 401.
     */
    private ApiAccount prepare(HttpHeaders headers, byte[] body) {

        final String apiKey = HttpHeaderUtils.getHeader(headers, "X-API-KEY");
        final String signature = HttpHeaderUtils.getHeader(headers, "X-SIGNATURE");

        if (apiKey == null) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.UNAUTHORIZED, "Required header is missing: X-API-KEY");
        }

        if (signature == null) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.UNAUTHORIZED, "Required header is missing: X-SIGNATURE");
        }

        final ApiAccount account = accounts.getByApiKey(apiKey);

        if (account == null) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.UNAUTHORIZED, "Unknown api key");
        }

        // A null result marks a signature that is not valid hex, as the check below relies on.
        final byte[] sign = TextUtils.fromHex(signature);

        if (sign == null) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.UNAUTHORIZED, "Invalid signature (expected hex format)");
        }

        // The secret is turned into bytes with String.getBytes(), which uses the platform default
        // charset. The client must therefore compute its HMAC over the same raw body with the same
        // secret bytes.
        if (!SignatureUtils.verifyHmacSha384(body, sign, account.getApiSecret().getBytes())) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.UNAUTHORIZED, "Invalid signature (failed verification)");
        }

        if (!TextUtils.verify(body)) {
            throw new ApiGatewayServiceException(ApiGatewayServiceException.Type.BAD_REQUEST, "Body contains forbidden bytes");
        }

        return account;
    }

    /**
     * JSON decode errors and BAD_REQUEST, UNAUTHORIZED and NOT_FOUND service errors return an
     * ApiError body. UNAVAILABLE and OVERLOAD return a bare 503, and TIMEOUT a bare 504. A service
     * error type not listed in the switch falls through to the generic 500 below.
     */
    private static ResponseEntity<?> respondWithError(Throwable e) {
        if (e instanceof JsonCodecException) {
            return new ResponseEntity<>(ApiError.from(e), HttpStatus.BAD_REQUEST);

        } else if (e instanceof ApiGatewayServiceException) {
            final ApiGatewayServiceException exception = (ApiGatewayServiceException) e;
            final ApiGatewayServiceException.Type type = exception.getType();

            switch (type) {
                case BAD_REQUEST:
                    return new ResponseEntity<>(ApiError.from(e), HttpStatus.BAD_REQUEST);

                case UNAUTHORIZED:
                    return new ResponseEntity<>(ApiError.from(e), HttpStatus.UNAUTHORIZED);

                case UNAVAILABLE:
                case OVERLOAD:
                    return new ResponseEntity<>(HttpStatus.SERVICE_UNAVAILABLE);

                case TIMEOUT:
                    return new ResponseEntity<>(HttpStatus.GATEWAY_TIMEOUT);

                case NOT_FOUND:
                    return new ResponseEntity<>(ApiError.from(e), HttpStatus.NOT_FOUND);
            }
        }

        // Unmapped errors are logged here, but the client only gets a fixed "Unknown error" text
        // with no details.
        LOG.warn("Unknown error occurred: %s").with(e);

        return new ResponseEntity<>("Unknown error", HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * The gateway is the first parameter so that unbound references such as
     * ApiGatewayService::placeOrder fit this shape, with the controller supplying its own gateway
     * field.
     */
    private interface ServiceFunction<Request, Response> {

        Response service(ApiGatewayService gateway, final ApiAccount account, final Request request);
    }

    /**
     * The void counterpart of ServiceFunction, for gateway calls whose outcome is only success or
     * an exception.
     */
    private interface ServiceConsumer<Request> {

        void service(ApiGatewayService gateway, final ApiAccount account, final Request request);
    }
}
