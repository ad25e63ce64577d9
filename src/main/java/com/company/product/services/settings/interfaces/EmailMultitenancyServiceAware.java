package com.company.product.services.settings.interfaces;

/**
 * A service sending e-mail for a tenant: whether the tenant's e-mail settings are complete.
 */
public interface EmailMultitenancyServiceAware {

	boolean isConfigured();
}
