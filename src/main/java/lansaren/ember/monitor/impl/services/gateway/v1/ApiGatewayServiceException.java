/*
 * Unchecked gateway error carrying a required Type category and an optional message; badRequest
 * builds the BAD_REQUEST case.
 */
package lansaren.ember.monitor.impl.services.gateway.v1;

import java.util.Objects;

public final class ApiGatewayServiceException extends RuntimeException {

    private final Type type;

    public ApiGatewayServiceException(Type type) {
        this(type, null);
    }

    public ApiGatewayServiceException(Type type, String message) {
        super(message);

        // requireNonNull makes a null type fail right here with a NullPointerException.
        this.type = Objects.requireNonNull(type);
    }

    public Type getType() {
        return type;
    }

    public static ApiGatewayServiceException badRequest(String message) {
        return new ApiGatewayServiceException(Type.BAD_REQUEST, message);
    }

    public enum Type {
        BAD_REQUEST,
        NOT_FOUND,
        TIMEOUT,
        OVERLOAD,
        UNAVAILABLE,
        UNAUTHORIZED
    }
}
