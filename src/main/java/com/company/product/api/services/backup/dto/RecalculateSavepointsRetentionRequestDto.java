package com.company.product.api.services.backup.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Recomputes the job-schedule retention of the recovery points of the given backups (optionally
 * only the given recovery points); recomputeExplicitRetention also resets points with a retention
 * set by hand.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RecalculateSavepointsRetentionRequestDto {

    private List<String> backupObjectVids;
    private List<Long> savepointIds;
    private boolean recomputeExplicitRetention;
}
