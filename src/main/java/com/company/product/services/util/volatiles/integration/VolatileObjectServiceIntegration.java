package com.company.product.services.util.volatiles.integration;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.integration.call.RemoveIntegrationVolatileObjectRequest;
import com.company.product.services.util.volatiles.model.VolatileObject;

/**
 * The per-hypervisor part of volatile object handling: removing an object from its hypervisor or
 * storage, and telling whether an object belongs to an item.
 */
public interface VolatileObjectServiceIntegration {

	void remove(RemoveIntegrationVolatileObjectRequest request) throws VolatileObjectServiceException;

	boolean isParentOf(Identifiable parent, VolatileObject volatileObject);
}
