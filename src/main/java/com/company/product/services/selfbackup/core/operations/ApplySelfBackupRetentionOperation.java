package com.company.product.services.selfbackup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A run of the self-backup retention (old self-backups removed from the target repositories).
 */
public class ApplySelfBackupRetentionOperation extends Operation {

    public ApplySelfBackupRetentionOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
