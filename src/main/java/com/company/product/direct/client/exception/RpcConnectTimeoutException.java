package com.company.product.direct.client.exception;

/**
 * The remote server did not accept the connection in time.
 */
public class RpcConnectTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RpcConnectTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
