package com.company.product.services.job.run.processing.service.transporterDetection.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Waits until the transporters being deployed for the job are ready, or the stop listener stops.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WaitForTransporterDeploymentsRequest {
    private Job job;
    private StopListener stopListener;

    public boolean isStopped() {
        return stopListener != null && stopListener.isStopped();
    }
}
