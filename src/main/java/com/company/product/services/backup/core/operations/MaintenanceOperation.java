package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A maintenance run (self-healing, space reclaim, backup verification, repair) of a repository,
 * registered with the operation service; only this kind of operation can be stopped as maintenance.
 */
public class MaintenanceOperation extends Operation {

    public MaintenanceOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
