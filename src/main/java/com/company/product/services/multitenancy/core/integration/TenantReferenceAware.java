package com.company.product.services.multitenancy.core.integration;

import com.company.product.services.core.service.GenericServiceException;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

/**
 * A service whose objects may refer to a tenant; asked before a tenant is removed.
 */
public interface TenantReferenceAware {

  List<?> getReferences(Tenant tenant) throws GenericServiceException;
}
