package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;

/**
 * A service that assigns master objects to tenants and drops those assignments when the tenant goes away.
 */
public interface AssignToTenantAware {

  void removeReference(Tenant tenant) throws GenericServiceException;
}
