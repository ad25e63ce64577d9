package com.company.product.services.authentication.model;

/**
 * The user and tenant an action runs for: a user id and the tenant identifier (UUID, "0" for the master tenant).
 */
public interface AccountInfo extends java.io.Serializable {

  Long getUserId();

  String getTenantIdentifier();

  boolean belongsToTenant(String someTenantIdentifier);

  boolean isMasterTenant();

  boolean isSystemUser();

  boolean isAnonymousUser();

  boolean hasTenant();
}
