/*
 * Applies collected ICT changes to a job in one transaction. It first handles the per-object
 * modification events. Then, for backup copy and VM recovery jobs, it handles the child-item
 * movements of each job object that is a backup object. Site recovery actions take the same path
 * through their job. Every builder of a new source object throws FeatureNotSupportedException, so
 * this operation cannot build a new source object of any kind.
 */
package com.company.product.services.ict.integration.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Applies the collected inventory changes of the objects of a job or site recovery action for
 * hypervisor types without an apply operation of their own: new and removed disks and adapters,
 * removed sources, migrated replicas. Adding new items found in the job's containers needs the
 * hypervisor's inventory and is left to the hypervisor's own operation.
 */
@Component("GenericApplyJobIctChangesOperation")
public class GenericApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * Rolling back on Throwable matters because the method ends by throwing the checked
     * IctServiceException, which Spring would otherwise commit on.
     */
    @Override
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modificationItems) throws IctServiceException {
        try {
            // A null or empty list skips event handling, but the child-item pass below still runs
            // for the matching job types.
            if (modificationItems != null && !modificationItems.isEmpty()) {
                handleModificationEvents(modificationItems);
            }
            // a backup (a vApp's) with child backups (its VMs') has them as child job objects
            if (job.getType() == Job.TYPE.BACKUP_COPY || job.getType() == Job.TYPE.RECOVERY_VMS) {
                // The loop works on the job returned by reattach, not on the instance passed in.
                Job localJob = gr.reattach(job);
                // Iterates over a copy of the object list, so the loop is not disturbed if
                // handling a backup object adds or removes objects of the job.
                for (JobObject jobObject : new ArrayList<>(localJob.getObjects())) {
                    // Only job objects whose source vid is of the backup object inventory type are
                    // handled; all others are skipped.
                    if (InventoryUtils.is(ResourceConstants.TYPE.BACKUP_OBJECT, jobObject.getSourceVid())) {
                        handleBackupObjectChildItemsMovements(localJob, jobObject);
                    }
                }
            }
        } catch (Throwable t) {
            // Every failure, including runtime exceptions and errors, leaves as
            // IctServiceException with the original as its cause, and the transaction rolls back.
            throw new IctServiceException(t);
        }
    }

    @Override
    @Transactional(readOnly = false, rollbackFor = {Throwable.class})
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason,
                                        List<IctModificationItem> modificationItems) throws IctServiceException {
        // The reason and items are passed through unchanged; the action is used only to reach its
        // job.
        run(action.getJob(), reason, modificationItems);
    }

    /**
     * Builders of new source objects for each job kind. This generic operation builds none, so any
     * caller that needs a new source object for these hypervisor types gets
     * FeatureNotSupportedException.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer,
                                                            String sourceVid, int position, String targetName,
                                                            BackupObject backupObject) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceObjectParent, SourceContainer sourceContainer,
                                                             String sourceVid, int position, String targetName,
                                                             BackupObject backupObject) {
        throw new FeatureNotSupportedException();
    }

    /**
     * The failover and failback builders take a VirtualMachine instead of a BackupObject but fail
     * the same way.
     */
    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer,
                                                            String sourceVid, int position, String targetName,
                                                            VirtualMachine vm) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer,
                                                            String sourceVid, int position, String targetName,
                                                            VirtualMachine vm) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent,
                                                                         SourceContainer sourceContainer, String sourceVid,
                                                                         int position, String targetName,
                                                                         BackupObject backupObject) {
        throw new FeatureNotSupportedException();
    }
}
