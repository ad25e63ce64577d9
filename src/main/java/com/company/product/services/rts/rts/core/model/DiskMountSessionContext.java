package com.company.product.services.rts.rts.core.model;

import com.company.product.services.flr.core.model.AbstractFlrSessionContext;

/**
 * The context of a disk mount session: disks of a backup mounted (as iSCSI targets) on a recovery
 * server. {@code recoveryInProgress} keeps the session from being closed while a mount runs.
 */
public class DiskMountSessionContext extends AbstractFlrSessionContext<DiskMountSessionContext> {

    private volatile boolean recoveryInProgress;

    public DiskMountSessionContext() {
        super();
    }

    public DiskMountSessionContext(String uuid) {
        super();
        this.uuid = uuid;
    }

    @Override
    protected DiskMountSessionContext me() {
        return this;
    }

    public boolean isRecoveryInProgress() {
        return recoveryInProgress;
    }

    public DiskMountSessionContext setRecoveryInProgress(boolean recoveryInProgress) {
        this.recoveryInProgress = recoveryInProgress;
        return this;
    }
}
