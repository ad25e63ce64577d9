/*
 * Supplies the per-object actions of a Nutanix VM recovery: for the run action it returns seven
 * main steps and two post-run steps, and it rejects every other action. At startup it registers
 * itself under the recovery job type and Nutanix as a JobObjectRunStrategy. Transporter selection
 * and the data copy are created once and used in both lists, so post-run processing receives the
 * same instances the main phase ran.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.jobObject;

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

@Component("NutanixRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Casts the bean named beanName to JobObjectRunStrategy before registration; a bean of another
     * type stops startup with ClassCastException.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.NUTANIX, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE action, SourceObject jobObject, JobRunContext jobRunContext) {
        // Switching on a null action throws NullPointerException before any case is reached,
        // unlike the backup object strategy's comparison, which turns null into
        // FeatureNotSupportedException.
        switch (action) {
            case RUN:
                // Declared inside the case, so its scope is the switch block; every step below
                // uses the recover-backup activity.
                EventConstants.ACTIVITY ACTIVITY_TYPE = EventConstants.ACTIVITY.RECOVER_BACKUP;

                // Both locals feed the post-run list in the same order they appear in the main
                // list.
                JobObjectAction selectAndLockTransporters = create(ACTIVITY_TYPE, "NutanixSelectAndLockTransporters");
                JobObjectAction recoveryBackupDataCopy = create(ACTIVITY_TYPE, "NutanixRecoveryBackupDataCopy");
                // Returning from the case ends it, so control never falls through into default.
                return new GetJobObjectActionsResponse(
                        /*-- main actions sequence start --*/
                        CollectionUtils.arl(
                                (SupportsMainJoRun) create(ACTIVITY_TYPE, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                                (SupportsMainJoRun) create(ACTIVITY_TYPE, "RecoveryBackupLockResources"),
                                (SupportsMainJoRun) create(ACTIVITY_TYPE, "RefreshJobObjectResources"),
                                (SupportsMainJoRun) create(ACTIVITY_TYPE, "RecoveryBackupEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) selectAndLockTransporters,
                                (SupportsMainJoRun) create(ACTIVITY_TYPE, "AllocateBandwidth"),
                                (SupportsMainJoRun) recoveryBackupDataCopy
                        ),
                        /*-- main actions sequence end --*/
                        CollectionUtils.arl(
                                (SupportsPostJoRun) selectAndLockTransporters,
                                (SupportsPostJoRun) recoveryBackupDataCopy
                        )
                );
            // Any action other than RUN ends here, and the message does not include the rejected
            // action.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }

}
