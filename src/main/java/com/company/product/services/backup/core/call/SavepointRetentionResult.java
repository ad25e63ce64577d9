/*
 * Collects savepoint ids into three lists, for updated, skipped and failed outcomes, with each
 * failure also keeping a reason string. Callers fill them through the add methods and read them
 * through generated getters.
 */
package com.company.product.services.backup.core.call;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class SavepointRetentionResult {

    /**
     * The getters hand out these lists themselves, so callers can change them. Each list keeps
     * insertion order and accepts duplicates and nulls.
     */
    private final List<Long> updated = new ArrayList<>();
    private final List<Long> skipped = new ArrayList<>();
    private final List<Failure> failures = new ArrayList<>();

    public void addUpdated(Long savepointId) {
        updated.add(savepointId);
    }

    public void addSkipped(Long savepointId) {
        skipped.add(savepointId);
    }

    public void addFailed(Long savepointId, String reason) {
        failures.add(new Failure(savepointId, reason));
    }

    @Getter
    public static class Failure {
        private final Long savepointId;
        private final String reason;

        public Failure(Long savepointId, String reason) {
            this.savepointId = savepointId;
            this.reason = reason;
        }
    }

}
