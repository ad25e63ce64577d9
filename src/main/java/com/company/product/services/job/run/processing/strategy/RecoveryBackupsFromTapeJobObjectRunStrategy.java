package com.company.product.services.job.run.processing.strategy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Per-job-object workflow of a recovery of backups from tape into a backup repository, the same
 * for every hypervisor, so the strategy is registered for every hypervisor type.
 */
@Component("RecoveryBackupsFromTapeJobObjectRunStrategy")
public class RecoveryBackupsFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        JobObjectRunStrategy self = (JobObjectRunStrategy) beanFactory.getBean(beanName);
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            jobRunnerService.register(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, hvType, self);
        }
    }

    /**
     * Never reached: this strategy runs only recoveries into a repository.
     */
    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        throw new FeatureNotSupportedException("recovery of VMs from tape is run by the hypervisor's strategy");
    }
}
