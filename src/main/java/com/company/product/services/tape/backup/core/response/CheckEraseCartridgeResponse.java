/*
 * Holds the outcome of checking whether a cartridge may be erased or marked as free, together with
 * the jobs that block it. Values are fixed at construction, and the job list is returned exactly
 * as it was passed in.
 */
package com.company.product.services.tape.backup.core.response;

import com.company.product.services.job.management.core.model.Job;

import java.util.List;

public class CheckEraseCartridgeResponse {
    private boolean canErase;
    private boolean canMarkAsFree;
    private List<Job> blockingJobs;

    public CheckEraseCartridgeResponse(boolean canErase, boolean canMarkAsFree, List<Job> blockingJobs) {
        this.canErase = canErase;
        this.canMarkAsFree = canMarkAsFree;
        this.blockingJobs = blockingJobs;
    }

    public boolean isCanErase() {
        return canErase;
    }

    public boolean isCanMarkAsFree() {
        return canMarkAsFree;
    }

    public List<Job> getBlockingJobs() {
        return blockingJobs;
    }
}
