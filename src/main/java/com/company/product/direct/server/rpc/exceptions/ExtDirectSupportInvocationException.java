package com.company.product.direct.server.rpc.exceptions;

/**
 * Calling an RPC method failed; the cause is what the method (or the dispatch) threw.
 */
public class ExtDirectSupportInvocationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtDirectSupportInvocationException(Throwable cause) {
        super(cause);
    }

    public ExtDirectSupportInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
