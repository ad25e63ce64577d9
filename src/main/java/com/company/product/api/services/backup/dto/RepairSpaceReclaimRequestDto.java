package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Repairs a repository whose space reclaim was interrupted.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RepairSpaceReclaimRequestDto {

    private Long repositoryId;
}
