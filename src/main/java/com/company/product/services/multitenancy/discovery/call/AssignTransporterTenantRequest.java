package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The transporters of the master tenant a tenant is to use, and the repositories taken away from it at the same
 * time.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AssignTransporterTenantRequest {

    private Tenant tenant;
    private List<TransporterHostDto> transporters;
    private List<Long> unassignedRepositoryIDs;
}
