/*
 * Immutable: final fields get getters but no setters, and the constructor takes all three in
 * declaration order.
 */
package com.company.product.services.multitenancy.core.call;

import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
public class UpdateTenantTransporterRequest
{
    private final String tenantUuid;
    private final String transporterMasterVid;
    private final boolean generateRefreshAlarm;
}
