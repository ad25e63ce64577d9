package com.company.product.direct;

import com.company.product.direct.server.util.web.AddHeaderAware;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * The HTTP response of an RPC call or page, as the direct framework passes it around.
 */
public class WrappedHttpResponseImpl extends HttpServletResponseWrapper implements AddHeaderAware {

    public WrappedHttpResponseImpl(HttpServletResponse response) {
        super(response);
    }

    /** The servlet response wrapped here. */
    public HttpServletResponse getHttpServletResponse() {
        return (HttpServletResponse) getResponse();
    }
}
