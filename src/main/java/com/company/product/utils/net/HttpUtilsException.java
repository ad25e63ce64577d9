package com.company.product.utils.net;

/**
 * An HTTP request of {@link HttpUtils} failed.
 */
public class HttpUtilsException extends Exception {

    private static final long serialVersionUID = 1L;

    public HttpUtilsException(String message) {
        super(message);
    }

    public HttpUtilsException(String message, Throwable cause) {
        super(message, cause);
    }
}
