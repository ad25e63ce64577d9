package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Starts maintenance of the repository id: at least one of self-healing, space reclaim and backup
 * verification; interruptSpaceReclaim lets jobs interrupt a running space reclaim.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class StartMaintenanceRequestDto {

    private Long id;
    private Boolean selfHealing;
    private Boolean spaceReclaim;
    private Boolean verifyBackups;
    private Boolean interruptSpaceReclaim;
}
