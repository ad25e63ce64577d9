package com.company.product.services.core.model;

/**
 * An identifiable item that also carries a stable uuid (typically the one the hypervisor or cloud
 * gives it).
 */
public interface IdentifiableUuid extends Identifiable {

	String getUuid();
}
