package com.company.product.services.bandwidth.core.call;

/**
 * Share of a bandwidth request when the free bandwidth of a rule is split among its requests:
 * a request gets chunks in proportion to its value.
 */
public interface RequestWeight {

    int getValue();
}
