/*
 * Exception for a bulk savepoint retention run that stopped early, carrying the underlying cause,
 * the outcomes recorded before the stop and the ids never attempted.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.core.call.SavepointRetentionResult;

import java.util.Collections;
import java.util.List;

public class BulkSavepointRetentionAbortedException extends BackupServiceException {

    /**
     * May be null; the constructor stores it unchecked.
     */
    private final SavepointRetentionResult partialResult;
    private final List<Long> unattemptedIds;

    public BulkSavepointRetentionAbortedException(String message, Throwable cause, SavepointRetentionResult partialResult, List<Long> unattemptedIds) {
        super(message, cause);
        this.partialResult = partialResult;
        // A null list becomes an immutable empty list, so the getter never returns null; a
        // non-null list is stored as given.
        this.unattemptedIds = unattemptedIds != null ? unattemptedIds : Collections.emptyList();
    }

    public SavepointRetentionResult getPartialResult() {
        return partialResult;
    }

    public List<Long> getUnattemptedIds() {
        return unattemptedIds;
    }
}
