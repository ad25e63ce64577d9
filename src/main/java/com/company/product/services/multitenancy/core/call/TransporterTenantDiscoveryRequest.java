/*
 * Mutable value object pairing one tenant uuid with lists of master vids and unassigned repository
 * ids; setters return this.
 */
package com.company.product.services.multitenancy.core.call;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TransporterTenantDiscoveryRequest
{
    private String tenantUuid;
    private List<String> transMasterVid;
    private List<Long> unassignedRepositoryIDs;
}
