/*
 * Supplies the ordered actions for Hyper-V replication jobs and registers itself for the
 * REPLICATION job type. For RUN, the job object's source is looked up in the inventory. A
 * BackupObject source gets the replication-from-backup list, and anything else gets the
 * replication-from-VM list. Both lists lock, check and copy data under the REPLICATION activity,
 * then append two VM_VERIFICATION actions. The VM list adds snapshot cleanup, source preparation
 * and Exchange and SQL log truncation, which the backup list lacks. Each post list holds the
 * transporter and data-copy actions.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * In this class it is used only to resolve the source object's id into an inventory object
     * when choosing between the two action lists.
     */
    @Autowired
    protected GenericResolver gr;

    @PostConstruct
    private void init() {
        // Registers the factory's bean for this bean name under REPLICATION and Hyper-V.
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // The action type is checked before the inventory lookup, so an unsupported type throws
        // with its name in the message and no lookup is done.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        // Resolves the source vid through the inventory. Because instanceof on null is false, a
        // null result here takes the from-VM path.
        Identifiable sourceBo = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Example: a source id that resolves to a BackupObject yields the from-backup list of 13
        // main actions, while any other object yields the from-VM list of 19.
        return sourceBo instanceof BackupObject ? getJobObjectActionsForReplicationFromBackup(context) : getJobObjectActionsForReplicationFromVm(context);
    }

    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromVm(JobRunContext context) {
        var type = EventConstants.ACTIVITY.REPLICATION;
        JobObjectAction selectAndLockTransporters = create(type, "HypervSelectAndLockTransporters");
        JobObjectAction replicationDataCopy = create(type, "HypervReplicationDataCopy");
        // Held in a variable because the same instance is listed twice: at the start of the main
        // list, and again after log truncation, just before ApplySavepointPolicyToTargetObject.
        SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(type, "ReplicationLockResources");
        // Built with arlm because two more actions are appended below. The Exchange and SQL
        // truncation steps carry their own activity types, and PreTruncateExchangeLogs sits before
        // the data copy while both truncations follow it.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                replicationLockResources,
                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "ReplicationCheckStatus"),
                (SupportsMainJoRun) create(type, "HypervReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "HypervCreateTargetPaths"),
                (SupportsMainJoRun) create(type, "HypervSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "HypervRemoveSourceVmTemporarySnapshots"),
                (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                (SupportsMainJoRun) replicationDataCopy,
                (SupportsMainJoRun) create(type, "HypervApplyOriginalInfoToTargetObject"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                replicationLockResources,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );
        // The verification actions use the VM_VERIFICATION activity and go at the very end, after
        // ApplySavepointPolicyToTargetObject, with the lock step ahead of the verification itself.
        var typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add((SupportsMainJoRun) create(typeVv, "HypervLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(typeVv, "HypervReplicationVmVerification"));

        return new GetJobObjectActionsResponse(runActions,
                CollectionUtils.arlm(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) replicationDataCopy
                )
        );
    }

    /**
     * Same shape as the VM path, but it starts with a precondition check before the lock. It
     * leaves out differential mode selection, snapshot cleanup, source preparation, log truncation
     * and the original-info copy.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromBackup(JobRunContext context) {
        var type = EventConstants.ACTIVITY.REPLICATION;
        JobObjectAction selectAndLockTransporters = create(type, "HypervSelectAndLockTransporters");
        JobObjectAction replicationDataCopy = create(type, "HypervReplicationDataCopy");
        // As in the VM path, one lock instance is listed twice, second in the list and again right
        // after the data copy.
        SupportsMainJoRun replicationLockResources = (SupportsMainJoRun) create(type, "ReplicationLockResources");
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "HypervReplicationEnforcePreconditionsBeforeLock"),
                replicationLockResources,
                (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "ReplicationCheckStatus"),
                (SupportsMainJoRun) create(type, "HypervReplicationEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "HypervCreateTargetPaths"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) replicationDataCopy,
                replicationLockResources,
                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
        );

        var typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add((SupportsMainJoRun) create(typeVv, "HypervLockVmVerificationResources"));
        runActions.add((SupportsMainJoRun) create(typeVv, "HypervReplicationVmVerification"));

        return new GetJobObjectActionsResponse(runActions,
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) replicationDataCopy
                )
        );
    }
}
