package com.company.product.services.hypervisor.interfaces;

/**
 * An item whose size (in bytes, as the platform reports it) is known; null while unknown.
 */
public interface HasSize {

    Long getSize();
}
