/*
 * Declares what a hypervisor-specific integration supplies to find and reserve transporters for a
 * job run. The detection result can be handed on to each per-object selection through
 * SelectAndLockTransportersRequest. A repeat selection takes that same request plus the
 * transporter ids chosen before.
 */
package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;

/**
 * Chooses the transporters that process a job's objects, per hypervisor type. Implementations are
 * integrations found by the hypervisor type in their class name (e.g. "VmwareTransporterSelectionService").
 */
public interface TransporterSelectionService {

    TransporterDetectionResponse detectTransporters(DetectTransportersRequest request);

    /**
     * The response reports one of three outcomes: success, failure with a flag saying whether
     * retrying can help, or a stop. On success it also holds the allocated load, the load request
     * id and any locks taken.
     */
    SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request);

    SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request);

    /**
     * Releases transporter locks; a selection may have taken such locks when its request asked to
     * lock a side.
     */
    void unlockTransporters(UnlockTransportersRequest request);

    void waitForTransporterDeployments(WaitForTransporterDeploymentsRequest request);
}
