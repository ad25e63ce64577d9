/*
 * Declares callbacks that report each savepoint retention failure, with its repository result, or
 * success, keyed by savepoint, repository and backup object ids.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.discovery.REPOSITORY_RESULT;

public interface SavepointRetentionEscalationTracker {
    boolean recordFailure(Long savepointId, REPOSITORY_RESULT result, Long backupRepositoryId, Long backupObjectId);
    void recordSuccess(Long savepointId, Long backupRepositoryId, Long backupObjectId);
}
