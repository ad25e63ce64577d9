/*
 * Request weight equal to the number of disks a job object has to process. getValue returns that
 * count unchanged, and instances are made only through the of factory.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.bandwidth.core.call.RequestWeight;

public class JobObjectRequestWeight implements RequestWeight {

    private final int disksToProcess;

    public static JobObjectRequestWeight of(int disksToProcess) {
        return new JobObjectRequestWeight(disksToProcess);
    }

    private JobObjectRequestWeight(int disksToProcess) {
        this.disksToProcess = disksToProcess;
    }

    @Override
    public int getValue() {
        return disksToProcess;
    }

    @Override
    public String toString() {
        return "JobObjectRequestWeight{" +
               "disksToProcess=" + disksToProcess +
               '}';
    }
}
