package com.company.product.direct.client.exception;

/**
 * The remote server refused the connection (or could not be reached).
 */
public class RpcHttpHostConnectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RpcHttpHostConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
