package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.model.Identifiable;

/**
 * An inventory item of the master tenant that can be copied into a tenant. The copy keeps the master item's vid in
 * {@code masterTenantVid}.
 */
public interface CanAssignToTenant {

  String getMasterTenantVid();

  /**
   * A new copy of this item for a tenant, pointing at the master item {@code masterTenantVid}.
   */
  Identifiable cloneInstance(String masterTenantVid);

  /**
   * Overwrites this (tenant) item with the data of {@code newItem} and returns it.
   */
  Identifiable updateItem(Identifiable newItem);
}
