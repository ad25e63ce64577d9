package com.company.product.services.msptenantdata.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * A row of data the MSP console collected from a tenant (agenda, events, statistics).
 */
public interface TenantDataCollectModel extends Identifiable {
}
