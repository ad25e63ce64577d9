package com.company.product.services.transporter.storage.operations;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * The running download of a transporter package. One integration registers it under its own uuid while it downloads;
 * other callers asking for the same package wait until it is unregistered and follow its progress.
 */
public class DownloadTransporterPackageOperation extends Operation {

    public DownloadTransporterPackageOperation(String uuid, String name, ProgressListener progressListener) {
        super(uuid, name, progressListener);
    }
}
