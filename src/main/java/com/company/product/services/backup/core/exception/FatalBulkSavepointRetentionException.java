/*
 * Bulk retention abort that pins the failure to one savepoint, its parent and physical repository
 * ids, and the repository result that caused it. These fields sit on top of the partial result and
 * unattempted ids kept by the parent class. Two constructors differ only in whether the
 * unattempted ids are given.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

import java.util.List;

public class FatalBulkSavepointRetentionException extends BulkSavepointRetentionAbortedException {

    /**
     * None of these four values is checked, so any getter below may return null.
     */
    private final REPOSITORY_RESULT repositoryResult;
    private final Long savepointId;
    private final Long parentRepositoryId;
    private final Long physicalRepositoryId;

    public FatalBulkSavepointRetentionException(String message, Throwable cause, REPOSITORY_RESULT repositoryResult, Long savepointId, Long parentRepositoryId, Long physicalRepositoryId, SavepointRetentionResult partialResult) {
        // Passes a null unattempted list, which the parent constructor turns into an empty list.
        this(message, cause, repositoryResult, savepointId, parentRepositoryId, physicalRepositoryId, partialResult, null);
    }

    public FatalBulkSavepointRetentionException(String message, Throwable cause, REPOSITORY_RESULT repositoryResult, Long savepointId, Long parentRepositoryId, Long physicalRepositoryId, SavepointRetentionResult partialResult, List<Long> unattemptedIds) {
        // The parent constructor runs first and normalizes the unattempted ids before the fields
        // below are set.
        super(message, cause, partialResult, unattemptedIds);
        this.repositoryResult = repositoryResult;
        this.savepointId = savepointId;
        this.parentRepositoryId = parentRepositoryId;
        this.physicalRepositoryId = physicalRepositoryId;
    }

    public REPOSITORY_RESULT getRepositoryResult() {
        return repositoryResult;
    }

    public Long getSavepointId() {
        return savepointId;
    }

    public Long getParentRepositoryId() {
        return parentRepositoryId;
    }

    public Long getPhysicalRepositoryId() {
        return physicalRepositoryId;
    }
}
