package com.company.product.services.exportbackup.core.model;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running export, registered in the operation service so that its progress can be read and it
 * can be stopped by uuid. The state moves CREATED -> STARTED -> FINISHED, FAILED or STOPPED.
 */
public class ExportBackupOperation extends Operation {

    public enum STATE {
        CREATED, STARTED, FINISHED, FAILED, STOPPED
    }

    private final ExportBackupConstants.EXPORT_TYPE exportType;
    private final ExportBackupConstants.LOCATION location;
    private volatile STATE state = STATE.CREATED;

    public ExportBackupOperation(String name, ProgressListener progressListener,
                                 ExportBackupConstants.EXPORT_TYPE exportType,
                                 ExportBackupConstants.LOCATION location) {
        super(name, progressListener);
        this.exportType = exportType;
        this.location = location;
    }

    public ExportBackupConstants.EXPORT_TYPE getExportType() {
        return exportType;
    }

    public ExportBackupConstants.LOCATION getLocation() {
        return location;
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ExportBackupOperation{uuid='" + getUuid() + "', name='" + getName() + "', exportType=" + exportType
                + ", location=" + location + ", state=" + state + '}';
    }
}
