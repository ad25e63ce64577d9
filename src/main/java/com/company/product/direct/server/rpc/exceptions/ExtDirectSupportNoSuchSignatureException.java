package com.company.product.direct.server.rpc.exceptions;

/**
 * A request names an action or method the router does not publish, or passes arguments that do
 * not fit the method.
 */
public class ExtDirectSupportNoSuchSignatureException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtDirectSupportNoSuchSignatureException(String message) {
        super(message);
    }

    public ExtDirectSupportNoSuchSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
