/*
 * Supplies the per-source-object actions of an Oracle RMAN database recovery, and registers them
 * with the job runner service under the recovery job type and the Oracle RMAN hypervisor type
 * after bean construction. Only the RUN action type yields actions. The main run locks, refreshes
 * and checks resources, selects the recovery information, validates the backup and then performs
 * the recovery data copy. That same data-copy instance is the only post-run action. Unlike its
 * backup counterpart, the method is not synchronized.
 */
package com.company.product.hypervisors.oraclerman.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component(value = "OracleRmanRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_ORACLE_DATABASE, CommonConstants.HvType.ORACLERMAN,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject,
            JobRunContext jobRunContext) {

        // A null action type makes this enum switch throw NullPointerException before any case is
        // tried, whereas the backup counterpart throws FeatureNotSupportedException for null.
        switch (actionType) {
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
                // Created once so that the main list and the post list hold the same object.
                JobObjectAction ORACLE_RMAN_RECOVER_BACKUP_DATA_COPY = create(type, "OracleRmanRecoveryDataCopy");
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(new SupportsMainJoRun[]{
                                (SupportsMainJoRun) create(type, "OracleRmanRecoveryLockResources"),
                                (SupportsMainJoRun) create(type, "OracleRmanRefreshJobObjectResources"),
                                (SupportsMainJoRun) create(type, "OracleRmanEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) create(type, "OracleRmanSelectRecoveryInfo"),
                                (SupportsMainJoRun) create(type, "OracleRmanValidateBackup"),
                                (SupportsMainJoRun) ORACLE_RMAN_RECOVER_BACKUP_DATA_COPY
                        }),
                        CollectionUtils.arl(new SupportsPostJoRun[]{
                                (SupportsPostJoRun) ORACLE_RMAN_RECOVER_BACKUP_DATA_COPY
                        })
                );
            default:
                // Unlike the backup counterpart, this message does not include the rejected action
                // type.
                throw new FeatureNotSupportedException("unsupported action");
        }
    }

    @Override
    public boolean hasDataCopy() {
        return false;
    }
}
