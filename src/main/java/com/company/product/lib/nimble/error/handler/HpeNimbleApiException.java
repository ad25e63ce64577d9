package com.company.product.lib.nimble.error.handler;

/**
 * A call to a Nimble array's REST API failed; the type tells why (from the HTTP status).
 */
public class HpeNimbleApiException extends RuntimeException {

    public enum ExceptionType {
        /** 401: wrong user name or password, or the session expired. */
        UNAUTHENTICATED,
        /** 403: the user's role may not do this. */
        UNAUTHORIZED,
        /** The array cannot be reached or answered 503. */
        SERVICE_UNAVAILABLE,
        /** 404. */
        NOT_FOUND,
        /** Any other failure. */
        INTERNAL_ERROR
    }

    private final ExceptionType type;

    public HpeNimbleApiException(final ExceptionType type, final String message) {
        super(message);
        this.type = type;
    }

    public HpeNimbleApiException(final ExceptionType type, final String message, final Throwable cause) {
        super(message, cause);
        this.type = type;
    }

    public ExceptionType getType() {
        return type;
    }

    /**
     * The exception type of an HTTP status.
     */
    public static ExceptionType typeOf(int httpStatus) {
        return switch (httpStatus) {
            case 401 -> ExceptionType.UNAUTHENTICATED;
            case 403 -> ExceptionType.UNAUTHORIZED;
            case 404 -> ExceptionType.NOT_FOUND;
            case 503 -> ExceptionType.SERVICE_UNAVAILABLE;
            default -> ExceptionType.INTERNAL_ERROR;
        };
    }
}
