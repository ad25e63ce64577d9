package com.company.product.services.exportbackup.core.model;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.model.Operation;

/**
 * A running export, registered in the operation service so that its progress can be read and it
 * can be stopped by uuid. The state moves CREATED -> STARTED -> FINISHED, FAILED or STOPPED.
 */
public class ExportBackupOperation extends Operation {

    public enum STATE {
        CREATED, STARTED, FINISHED, FAILED, STOPPED
    }

    private volatile STATE state = STATE.CREATED;

    public ExportBackupOperation(String name, ProgressListener progressListener) {
        super(name, progressListener);
    }

    /**
     * An export registered under a uuid chosen by its caller (the request's operation uuid).
     */
    public ExportBackupOperation(String uuid, String name, ProgressListener progressListener) {
        super(uuid, name, progressListener);
    }

    public STATE getState() {
        return state;
    }

    public void setState(STATE state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "ExportBackupOperation{uuid='" + getUuid() + "', name='" + getName() + "', state=" + state + '}';
    }
}
