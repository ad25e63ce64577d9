/*
 * Supplies the actions for each source object of a VMware replication job, and registers itself
 * for that job type when the bean starts. For RUN it resolves the source id through the injected
 * resolver and picks one of two action sets. One set is for a BackupObject source, the other for
 * everything else. Both sets have the same shape: a main list in which the lock-resources object
 * fills two slots, two VM verification steps appended at the end, and a post list that reuses the
 * transporter-selection and data copy objects from the main list.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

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

@Component("VmwareReplicationJobObjectRunStrategy")
public class ReplicationJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Resolver handed to InventoryUtils.getExisting to look up the source object by its source id.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Runs after injection. It registers the container's bean, fetched by beanName, which may be a
     * proxy rather than this, under REPLICATION plus the VMware hypervisor.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE, (JobObjectRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        // The guard comes first, so a non-RUN request fails before any inventory lookup. The
        // message names the rejected type.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: "+actionType);
        }
        Identifiable sourceBo = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Only a BackupObject takes the backup path. Any other Identifiable, and null if the
        // lookup yields one, goes to the VM path.
        if (sourceBo instanceof BackupObject) {
            return getJobObjectActionsForReplicationFromBackup(jobRunContext);
        } else {
            return getJobObjectActionsForReplicationFromVm(jobRunContext);
        }
    }

    /**
     * VM source path. It adds steps the backup path lacks: removing temporary source snapshots,
     * Exchange pre-truncation and truncation, SQL log truncation, and applying original info to
     * the target.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromVm(JobRunContext jobRunContext) {

        EventConstants.ACTIVITY activity=EventConstants.ACTIVITY.REPLICATION;

        // Both of these go into the main list and, recast, into the post list. create must return
        // objects that implement SupportsMainJoRun and SupportsPostJoRun, or a cast throws
        // ClassCastException.
        JobObjectAction vmwareSelectAndLockTransportersAction = create(activity, "VmwareSelectAndLockTransporters");
        JobObjectAction vmwareReplicationDataCopyAction = create(activity, "VmwareReplicationDataCopy");
        // Typed as SupportsMainJoRun so it can be listed without a cast. The same object is placed
        // first and again near the end of the main list.
        SupportsMainJoRun replicationLockResources = create(activity, "ReplicationLockResources");
        // The two log truncation steps are created under their own activities, not REPLICATION,
        // while they sit in the same list.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(replicationLockResources,
                        create(activity, "RefreshJobObjectResources"),
                        create(activity, "ReplicationCheckStatus"),
                        create(activity, "VmwareReplicationEnforcePreconditionsAfterLock"),
                        create(activity, "VmwareSelectDifferentialMode"),
                        (SupportsMainJoRun) vmwareSelectAndLockTransportersAction,
                        create(activity, "AllocateBandwidth"),
                        create(activity, "VmwareRemoveSourceVmTemporarySnapshots"),
                        create(activity, "PreTruncateExchangeLogs"),
                        (SupportsMainJoRun) vmwareReplicationDataCopyAction,
                        create(activity, "VmwareApplyOriginalInfoToTargetObject"),
                        create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                        create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                        replicationLockResources,
                        create(activity, "ApplySavepointPolicyToTargetObject")
        );
        // Verification steps are appended after the list is built, so the list returned by arlm
        // must accept add. They always come last, after ApplySavepointPolicyToTargetObject.
        EventConstants.ACTIVITY typeVv=EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add(create(typeVv, "VmwareLockVmVerificationResources"));
        runActions.add(create(typeVv, "VmwareReplicationVmVerification"));

        // Post list order: the transporter action first, then the data copy action. Both are the
        // same instances as in the main list.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arlm((SupportsPostJoRun) vmwareSelectAndLockTransportersAction, (SupportsPostJoRun) vmwareReplicationDataCopyAction)
        );
    }



    /**
     * Backup source path. It starts with VmwareReplicationEnforcePreconditionsBeforeLock, ahead of
     * the first lock. It has no snapshot cleanup, log truncation or original-info steps.
     */
    private GetJobObjectActionsResponse getJobObjectActionsForReplicationFromBackup(JobRunContext jobRunContext) {

        EventConstants.ACTIVITY activity=EventConstants.ACTIVITY.REPLICATION;

        JobObjectAction vmwareSelectAndLockTransportersAction = create(activity, "VmwareSelectAndLockTransporters");
        JobObjectAction vmwareReplicationDataCopyAction = create(activity, "VmwareReplicationDataCopy");
        SupportsMainJoRun replicationLockResources = create(activity, "ReplicationLockResources");
        // As on the VM path, replicationLockResources fills the second slot and again the slot
        // before ApplySavepointPolicyToTargetObject, as one shared object.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(create(activity, "VmwareReplicationEnforcePreconditionsBeforeLock"),
                replicationLockResources,
                create(activity, "RefreshJobObjectResources"),
                create(activity, "ReplicationCheckStatus"),
                create(activity, "VmwareReplicationEnforcePreconditionsAfterLock"),
                create(activity, "VmwareSelectDifferentialMode"),
                (SupportsMainJoRun) vmwareSelectAndLockTransportersAction,
                create(activity, "AllocateBandwidth"),
                (SupportsMainJoRun) vmwareReplicationDataCopyAction,
                replicationLockResources,
                create(activity, "ApplySavepointPolicyToTargetObject")
        );
        // Appended after construction, so this arlm list must also accept add.
        EventConstants.ACTIVITY typeVv=EventConstants.ACTIVITY.VM_VERIFICATION;
        runActions.add(create(typeVv, "VmwareLockVmVerificationResources"));
        runActions.add(create(typeVv, "VmwareReplicationVmVerification"));

        // The post list here is built with arl rather than arlm. It holds the same two shared
        // actions in the same order as on the VM path.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl((SupportsPostJoRun) vmwareSelectAndLockTransportersAction, (SupportsPostJoRun) vmwareReplicationDataCopyAction)
        );
    }
}
