package com.company.product.direct.server.util.web;

/**
 * Something HTTP headers can be added to (a response, or a function adding to one).
 */
@FunctionalInterface
public interface AddHeaderAware {

    void addHeader(String name, String value);
}
