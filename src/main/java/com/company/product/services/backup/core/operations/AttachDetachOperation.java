package com.company.product.services.backup.core.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * An attach (or detach) of a repository registered with the operation service, so that a second
 * attach of the same repository is refused and its progress can be shown.
 */
public class AttachDetachOperation extends Operation {

    public AttachDetachOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }
}
