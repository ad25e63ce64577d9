package com.company.product.services.multitenancy.core.lifecycle;

import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A removal step of a tenant's lifecycle; {@code destroy} says whether the tenant's data is destroyed too.
 */
@Getter
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class TenantRemoveLifecycleRequest extends TenantLifecycleRequest {

  private final boolean destroy;

  public TenantRemoveLifecycleRequest(String tid, String name, STATE_CHANGE_REASON reason,
      LicenseAllocationInfo licenseAllocationInfo, boolean destroy) {
    super(tid, name, reason, licenseAllocationInfo);
    this.destroy = destroy;
  }
}
