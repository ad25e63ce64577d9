/*
 * Registers the vCloud handler for job-level recovery of VMs from tape. The hook that would supply
 * the tape-to-VM action list always throws FeatureNotSupportedException, so such a job gets no
 * action list from this class.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VcloudRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VCLOUD, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        // Thrown on every call; no actions are created.
        throw new FeatureNotSupportedException("Feature not supported");
    }

}
