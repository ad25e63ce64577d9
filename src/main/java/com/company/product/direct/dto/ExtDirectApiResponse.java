package com.company.product.direct.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The answer to one Ext Direct call: type "rpc" with the result, or type "exception" with the
 * error message.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class ExtDirectApiResponse {

    public static final String TYPE_RPC = "rpc";
    public static final String TYPE_EXCEPTION = "exception";

    private String type = TYPE_RPC;
    private Long tid;
    private String action;
    private String method;
    private Object result;
    /** The error text shown to the user (exception responses only). */
    private String message;
    /** The class of the error (exception responses only). */
    private String where;

    public static ExtDirectApiResponse forRequest(ExtDirectApiRequest request) {
        return new ExtDirectApiResponse()
                .setTid(request.getTid())
                .setAction(request.getAction())
                .setMethod(request.getMethod());
    }

    public boolean isException() {
        return TYPE_EXCEPTION.equals(type);
    }
}
