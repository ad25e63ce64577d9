/*
 * Checked exception holding the already existing repository that a new one collides with, plus a
 * flag for whether that repository's import awaits approval. The flag defaults to false and is set
 * through a chained setter.
 */
package com.company.product.services.backup.core.exception;

import com.company.product.services.backup.repository.model.BackupRepository;

public class DuplicateRepositoryException extends Exception {

    private BackupRepository existingRepository;
    private boolean existingImportApprovalPending;


    public DuplicateRepositoryException(BackupRepository existingRepository) {
        this.existingRepository = existingRepository;
    }

    public BackupRepository getExistingRepository() {
        return existingRepository;
    }

    public boolean isExistingImportApprovalPending() {
        return existingImportApprovalPending;
    }

    /**
     * Returns this so the flag can be set in the same throw expression as the constructor.
     */
    public DuplicateRepositoryException setExistingImportApprovalPending(boolean existingImportApprovalPending) {
        this.existingImportApprovalPending = existingImportApprovalPending;
        return this;
    }
}
