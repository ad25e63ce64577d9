package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The backup repositories of the master tenant a tenant is to use (each with its ADD/DELETE action).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class AssignRepositoryTenantsRequest {

    private Tenant tenant;
    private List<BackupRepositoryDto> repositories;
}
