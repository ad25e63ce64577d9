/*
 * Supplies the per-source-object actions of an Oracle RMAN backup job, and registers them with the
 * job runner service under the backup job type and the Oracle RMAN hypervisor type. That is the
 * same key the job-level backup strategy uses, but here the bean is passed as a
 * JobObjectRunStrategy. Only the RUN action type is supported. The main run locks resources,
 * refreshes the job object's resources, enforces preconditions after the lock and then copies
 * data, and the post run revisits that same data-copy instance.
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

import java.util.List;

import org.springframework.stereotype.Component;

@Component(value = "OracleRmanBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.ORACLERMAN,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Synchronized on the strategy bean, so concurrent calls for different source objects build
     * their lists one at a time; the lists built do not depend on the source object or the
     * context.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject,
            JobRunContext jobRunContext) {
        // A null action type also lands here, because null differs from RUN, and the message then
        // ends in null.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        JobObjectAction ORACLE_RMAN_BACKUP_DATA_COPY = create(type, "OracleRmanBackupDataCopy");
        // Fresh action instances are created on every call, so no action object is shared between
        // source objects.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(new SupportsMainJoRun[]{
                (SupportsMainJoRun) create(type, "OracleRmanBackupLockResources"),
                (SupportsMainJoRun) create(type, "OracleRmanRefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "OracleRmanEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) ORACLE_RMAN_BACKUP_DATA_COPY
        });
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl(new SupportsPostJoRun[]{(SupportsPostJoRun) ORACLE_RMAN_BACKUP_DATA_COPY})
        );
    }

    @Override
    public boolean hasDataCopy() {
        return false;
    }
}
