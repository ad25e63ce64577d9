package com.company.product.services.flr.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A snapshot of an item recovery operation: its state, progress (0..1000), the number of items
 * found so far and, when it failed, the reason and its hint.
 */
@Getter
@ToString
@AllArgsConstructor
public class OperationStatus {

    private final String operationId;
    private final ItemRecoveryOperation.STATE state;
    private final int progress;
    private final long found;
    private final String reason;
    private final String reasonHint;

    /**
     * Snapshot of the given operation as it is now.
     */
    public static OperationStatus of(ItemRecoveryOperation operation) {
        return new OperationStatus(operation.getId(), operation.getState(), operation.getProgress(),
                operation.getFound(), operation.getReason(), operation.getReasonHint());
    }
}
