/*
 * Registers the vCloud handler for object-level recovery of VMs from tape; the per-object
 * tape-to-VM hook refuses the operation by throwing FeatureNotSupportedException. It pairs with
 * the job-level tape strategy, which refuses in the same way.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.BackupCopyJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    /**
     * Filled in by Spring by type before init runs; it is protected, so subclasses can reach it.
     */
    @Autowired
    protected BackupCopyJobObjectRunStrategy backupCopyJobObjectRunStrategy;

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VCLOUD, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        // Thrown on every call; nothing is built.
        throw new FeatureNotSupportedException("Feature not supported");
    }

}
