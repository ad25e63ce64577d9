package com.company.product.services.autoupdate.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The running automatic update, registered under AbstractOperation.AUTO_UPDATE_VID so it can be
 * followed and stopped.
 */
public class AutoUpdateOperation extends Operation {

    public AutoUpdateOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
