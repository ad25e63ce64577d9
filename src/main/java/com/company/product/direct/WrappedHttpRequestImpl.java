package com.company.product.direct;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * The HTTP request of an RPC call or page, as the direct framework passes it around.
 */
public class WrappedHttpRequestImpl extends HttpServletRequestWrapper {

    public WrappedHttpRequestImpl(HttpServletRequest request) {
        super(request);
    }

    /** The servlet request wrapped here. */
    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) getRequest();
    }
}
