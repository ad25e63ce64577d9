package com.company.product.services.job.run.processing.action.job.flashBoot;

/**
 * Run state of a flash boot job: whether its VMs are being started, run, or are being discarded.
 * A DISCARD message changes it while the job runs, so the state is volatile.
 */
public class FlashBootJobState {

    public enum STATE {
        /** the VMs are being booted from their backups */
        STARTING,
        /** the VMs run until the user discards them */
        RUNNING_VMS,
        /** the VMs are being discarded */
        DISCARDING,
        /** booting failed; the VMs are discarded */
        FAILED
    }

    private volatile STATE state;

    public FlashBootJobState(STATE state) {
        this.state = state;
    }

    public STATE getState() {
        return state;
    }

    public FlashBootJobState setState(STATE state) {
        this.state = state;
        return this;
    }
}
