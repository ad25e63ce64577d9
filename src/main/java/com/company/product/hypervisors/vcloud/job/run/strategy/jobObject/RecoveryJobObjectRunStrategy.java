/*
 * Builds the per-object action list for recovering vCloud VMs and vApps from backup, and registers
 * at startup for RECOVERY_VMS on vCloud. For RUN it starts from five fixed steps, then looks up
 * the backup object behind the source. It appends further steps chosen by that object's source
 * type and by whether the source is a JobObject or a ChildJobObject. Three combinations are
 * accepted, and any other throws FeatureNotSupportedException. It also answers true when asked
 * whether to retry on a waiting response.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("VcloudRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @Autowired
    private GenericResolver gr;

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VCLOUD, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        // Only RUN has a case; every other action type leaves the switch and reaches the final
        // throw.
        switch (actionType) {
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

                //actions
                JobObjectAction selectAndLockTransporters = create(type, "VcloudSelectAndLockTransporters");
                JobObjectAction recoveryBackupDataCopy = create(type, "VcloudRecoveryBackupDataCopy");
                JobObjectAction importVmToExistingVapp = create(type, "VcloudImportVmToExistingVapp");
                JobObjectAction importRecoveredVmsToVapp = create(type, "VcloudImportRecoveredVmsToVapp");

                // The lists are built first and then extended in place, so the fixed steps always
                // come first: checks before locking, locks, resource refresh, checks after
                // locking, and transporter selection. Transporter selection's post-run entry is
                // the same instance.
                GetJobObjectActionsResponse response = new GetJobObjectActionsResponse(
                        CollectionUtils.arlm(
                                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                                (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                                (SupportsMainJoRun) create(type, "VcloudRefreshJobObjectResources"),
                                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) selectAndLockTransporters
                        ),
                        CollectionUtils.arlm(
                                (SupportsPostJoRun) selectAndLockTransporters
                        )
                );

                // The cast assumes the inventory item is a BackupObject; any other type throws
                // ClassCastException here.
                BackupObject sourceItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                // Only VM sources get bandwidth allocation and the VM data copy; a vApp source has
                // no data copy step in these lists.
                if (sourceItem.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VM) {
                    response.getMainRunActions().addAll(
                            CollectionUtils.arl(
                                    (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                                    (SupportsMainJoRun) recoveryBackupDataCopy
                            )
                    );
                    response.getPostRunActions().addAll(
                            CollectionUtils.arl((SupportsPostJoRun) recoveryBackupDataCopy)
                    );
                }

                // Worked cases: a JobObject with a VM gives nine main and three post steps; a
                // JobObject with a vApp gives eight main and two post; a ChildJobObject with a VM
                // gives seven main and two post, ending at the data copy with no import or
                // power-on.
                boolean isJobObject = (sourceObject instanceof JobObject);
                boolean isChildJobObject = (sourceObject instanceof ChildJobObject);
                if (isJobObject && sourceItem.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VM) {
                    response.getMainRunActions().addAll(
                            CollectionUtils.arl(
                                    (SupportsMainJoRun) importVmToExistingVapp,
                                    (SupportsMainJoRun) create(type, "VcloudPowerOnVm")
                            )
                    );
                    response.getPostRunActions().addAll(
                            CollectionUtils.arl((SupportsPostJoRun) importVmToExistingVapp)
                    );
                } else if (isJobObject && sourceItem.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                    response.getMainRunActions().addAll(
                            CollectionUtils.arl(
                                    (SupportsMainJoRun) create(type, "VcloudRecoveryVapp"),
                                    (SupportsMainJoRun) importRecoveredVmsToVapp,
                                    (SupportsMainJoRun) create(type, "VcloudPowerOnVapp")
                            )
                    );
                    response.getPostRunActions().addAll(
                            CollectionUtils.arl((SupportsPostJoRun) importRecoveredVmsToVapp)
                    );
                } else if (!isChildJobObject || sourceItem.getSourceType() != BackupObject.SOURCE_TYPE.VCLOUD_VM) {
                    throw new FeatureNotSupportedException("unsupported source object: " + sourceObject);
                }
                return response;
        }
        throw new FeatureNotSupportedException("unsupported action");
    }

    /**
     * A vApp's import of its recovered VMs waits for its child job objects' data copies.
     */
    @Override
    public Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        // Ignores the context and answers true for every object handled by this strategy.
        return true;
    }
}
