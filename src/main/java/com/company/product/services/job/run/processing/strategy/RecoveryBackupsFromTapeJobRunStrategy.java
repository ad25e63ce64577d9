package com.company.product.services.job.run.processing.strategy;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Job-level workflow of a recovery of backups from tape into a backup repository. The workflow is
 * the same for every hypervisor, so the strategy is registered for every hypervisor type; recovery
 * of VMs from tape has strategies of its own per hypervisor.
 */
@Component("RecoveryBackupsFromTapeJobRunStrategy")
public class RecoveryBackupsFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    @PostConstruct
    private void init() {
        JobRunStrategy self = (JobRunStrategy) beanFactory.getBean(beanName);
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            jobRunnerService.register(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE, hvType, self);
        }
    }

    /**
     * Never reached: this strategy runs only recoveries into a repository.
     */
    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {
        throw new FeatureNotSupportedException("recovery of VMs from tape is run by the hypervisor's strategy");
    }
}
