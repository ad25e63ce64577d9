package com.company.product.api.services.backup.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Outcome of a bulk retention change: recovery points updated, skipped (nothing to change) and
 * failed with their reason. An aborted run carries the reason it stopped.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class SavepointRetentionResultDto {

    private List<Long> updatedIds = new ArrayList<>();
    private List<Long> skippedIds = new ArrayList<>();
    private List<Failure> failures = new ArrayList<>();
    private boolean aborted;
    private String abortReason;

    public SavepointRetentionResultDto addFailure(Long savepointId, String reason) {
        failures.add(new Failure(savepointId, reason));
        return this;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Failure {
        private Long savepointId;
        private String reason;
    }
}
