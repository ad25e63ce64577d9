package com.company.product.services.selfbackup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A run of the self-backup (export of the program's configuration copied to repositories),
 * registered so that only one runs at a time and it can be stopped.
 */
public class SelfBackupOperation extends Operation {

    public SelfBackupOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
