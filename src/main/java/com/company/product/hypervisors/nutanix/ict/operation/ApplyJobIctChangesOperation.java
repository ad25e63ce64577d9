/*
 * Applies ICT changes to a Nutanix job by bringing its source objects into line with what is now
 * in inventory. For backup jobs, run rescans each Nutanix or policy container for virtual
 * machines. It adds each new eligible VM as a source object at the next free position and lets
 * inherited helpers record moves between containers and VMs that are no longer found. Recovery job
 * types go to inherited handlers, and modification events are handled after that. The disk-event
 * hook adds a component mapping for a newly found disk. Of the source-object construction hooks,
 * only recovery is built here; flash boot, failover, failback and replication from backup throw
 * FeatureNotSupportedException.
 */
package com.company.product.hypervisors.nutanix.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.services.VirtualMachineService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.events.VmNewDiskAddedAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * An explicit bean name is given instead of Spring's default name, which would be derived from the
 * simple class name.
 */
@Component("NutanixApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * Lists the VMs of a cluster and collects a VM's parent vids for the exclusion check during
     * the rescan.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * The transaction is writable and rolls back on any Throwable, so a failure part-way through
     * the rescan leaves none of its additions or moves committed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    @Override
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        // Every failure is rethrown as IctServiceException, including FeatureNotSupportedException
        // for an unsupported job type.
        try {
            // ICT triggered by a job run changes nothing here, and the method returns before the
            // job is reattached.
            if (IctService.REASON.JOB_RUN.equals(reason)) {
                return;
            }
            // The parameter is replaced by the reattached job before its containers, objects and
            // options are read, so every later step works on that instance.
            job = gr.reattach(job);
            List<? extends SourceContainer> sourceContainers = job.getContainers();
            List<? extends SourceObject> sourceObjects = job.getObjects();
            // Excluded vids are matched both against a VM's own vid and against the vids of its
            // parents.
            List<String> excludedVidList = job.getJobOptions().getExcludedVid();
            // Only backup, recovery of VMs and recovery of VMs from tape are handled; any other
            // type throws, and the transaction rolls back.
            switch (job.getType()) {
                case BACKUP:
                    handleInventoryItemsMovements(job, sourceContainers, sourceObjects, excludedVidList);
                    break;
                case RECOVERY_VMS:
                    // The recovery handlers also receive the reason, unlike the backup path.
                    handleRepositoryAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                case RECOVERY_VMS_FROM_TAPE:
                    handleTapeAndJobGroupItemsMovements(job, sourceContainers, sourceObjects, excludedVidList, reason);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
            }
            // Modification events are handled only after the job-type step has succeeded, and are
            // skipped for a null or empty list.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        throw new FeatureNotSupportedException();
    }


    /**
     * Returns true once a mapping for the new disk has been added to the source object, and false
     * when no target storage could be found. A remapped disk reuses the type and target vid of the
     * event's existing mapping. Any other disk gets a NORMAL mapping to the storage that
     * detectBestStorage picks for it. In both cases the mapping carries the disk identifier
     * derived from the disk vid.
     */
    @Override
    protected boolean handleVmNewDiskAdded(Identifiable sourceObjectParent,
                                           SourceObject sourceObject,
                                           VmNewDiskAddedAlarm event) throws Exception {
        String sourceIdentifier = getDiskIdentifier(event.getDiskVid());
        String targetVid;
        if (event.isRemapped()) {
            ComponentMapping existingMapping = event.getExistingMapping();
            sourceObject.addNewComponentMapping(
                    event.getDiskVid(),
                    existingMapping.getType(),
                    existingMapping.getTargetVid(), null, sourceIdentifier);
        } else {
            Storage bestStorage = ictOperationUtilityService.detectBestStorage(event.getDiskVid(), sourceObjectParent, sourceObject);
            if (bestStorage == null) {
                // The source object is left unchanged when no storage is found.
                return false;
            }
            targetVid = InventoryTypeService.toVid((Identifiable) bestStorage);
            sourceObject.addNewComponentMapping(
                    event.getDiskVid(),
                    ComponentMapping.MAPPING_TYPE.NORMAL,
                    targetVid, null, sourceIdentifier);
        }
        return true;
    }

    /**
     * Fills the target arguments of constructSourceObjectForVm from the container's target vid
     * list by index 0, 1 and 2. The list must therefore hold at least three entries, or get throws
     * IndexOutOfBoundsException. Disk and NIC vid arrays come from the backup object's last
     * savepoint, and both are null when it has none.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent,
                                                            SourceContainer sourceContainer,
                                                            String sourceVid,
                                                            int position,
                                                            String targetName,
                                                            BackupObject bo) {
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent,
                sourceContainer,
                sourceVid,
                position,
                targetName,
                sourceContainer.getTargetVid().get(0),
                sourceContainer.getTargetVid().get(1),
                null,
                sourceContainer.getTargetVid().get(2),
                null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
                false,
                null, null);
    }

    /**
     * Flash boot, failover, failback and replication from backup are not supported for this
     * platform. Each of these hooks throws, and run turns that into an IctServiceException.
     */
    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent,
                                                             SourceContainer sourceContainer,
                                                             String sourceVid,
                                                             int position,
                                                             String targetName,
                                                             BackupObject bo) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent,
                                                            SourceContainer sourceContainer,
                                                            String sourceVid,
                                                            int position,
                                                            String targetName,
                                                            VirtualMachine vm) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent,
                                                            SourceContainer sourceContainer,
                                                            String sourceVid,
                                                            int position,
                                                            String targetName,
                                                            VirtualMachine vm) {

        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent,
                                                                         SourceContainer sourceContainer,
                                                                         String sourceVid,
                                                                         int position,
                                                                         String targetName,
                                                                         BackupObject bo) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Rescans each eligible container of the parent and adds every new VM that passes all checks
     * as a source object. A VM found under another container is recorded as moved. Every vid
     * already in the job that is not seen under any processed container is handed to
     * handleVmMovedOutOfSlu. The parent is saved only after all containers are processed.
     */
    private void handleInventoryItemsMovements(Identifiable sourceParent,
                                               List<? extends SourceContainer> sourceContainers,
                                               List<? extends SourceObject> sourceObjects,
                                               List<String> excludedVidList) throws Exception {

        // New objects are numbered from the current maximum. For example, with a maximum of 4, the
        // first added or moved VM gets 5 and the next gets 6, because the counter advances after
        // each one.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);

        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // A copy of the key set is taken, so removals during the scan leave mappings intact for
        // the final lookup of unseen vids.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        Job job = ictOperationUtilityService.getJob(sourceParent);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceParent);

        // Containers moved under other containers are dealt with before any VM is scanned.
        handleSourceLuMoveUnderAnotherSourceLu(sourceParent, sourceContainers, sourceObjects);

        for (SourceContainer sourceContainer : sourceContainers) {
            TypeInfo sourceLuTypeInfo = InventoryTypeService.getTypeInfoFromVid(sourceContainer.getSourceVid());
            // handle only Nutanix LUs and policy containers
            if (!isPolicyContainer(sourceContainer.getSourceVid())
                    && sourceLuTypeInfo.getHvType() != CommonConstants.HvType.NUTANIX) {
                continue;
            }
            // !!! using just sourceLuVid as identificator mean there could not be same item multiple times in same job !!!
            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, sourceContainer.getSourceVid());
            if (sourceLu == null) {
                // maybe there is item which will be added (and already analyzed)
                // but source lu is no longer in inventory
                // then it is not possible to add new source item to not-existing-anymore LU
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", sourceContainer.getSourceVid());
                continue;
            }

            List<com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine> candidateList;
            // A policy container takes its candidates from the parent's policy rule group. Any
            // other container takes the VMs of its cluster, and a container that is not a
            // NutanixCluster throws, which aborts the whole run.
            if (isPolicyContainer(sourceContainer.getSourceVid())) {
                candidateList = collectObjectsByPolicyRuleGroup(sourceParent);
            } else {
                candidateList = collectChildVirtualMachines(sourceLu);
            }

            // Lists only the objects already under this container, so a VM found here and already
            // present is skipped without further checks.
            Map<String, ? extends SourceObject> currentLuSourceVidSet = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
            for (com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine vm : candidateList) {
                String sourceVid = InventoryTypeService.toVid(vm);
                // The vid is removed before any skip check, so a VM found under a container counts
                // as still present even when it is excluded or unsupported, and it is not reported
                // as moved out.
                sourceVidSet.remove(sourceVid);
                if (currentLuSourceVidSet.containsKey(sourceVid)) {
                    // already exists
                    continue;
                }
                if (excludedVidList.contains(sourceVid)) {
                    continue;
                }

                Set<String> parentVidList = virtualMachineService.collectParents(vm);
                // Collections.disjoint returns false when any parent vid is in the exclusion list,
                // so a VM under an excluded folder or cluster is skipped.
                if (!Collections.disjoint(excludedVidList, parentVidList)) {
                    continue;
                }

                // Null when the VM is not in the job yet; the move helper then has no existing
                // object to relocate.
                SourceObject existingJo = mappings.get(sourceVid);
                // check if source item was only moved
                if (handleExistingSourceObjectMoveToAnotherSourceContainer(existingJo,
                        job,
                        vm,
                        sourceLu,
                        sourceContainer,
                        lastPosition + 1)) {
                    // The helper was given lastPosition + 1, so the counter advances just as it
                    // does for a newly added object.
                    lastPosition++;
                    continue;
                }

                // VMs that are unsupported, inaccessible, or that have only volume group disks or
                // only shared disks are logged at info level and are never added.
                if (!vm.getSupported()) {
                    alerter.l7info(Options.prefixedBy(sourceParent),
                            "nutanix.services.job.ict.cannot.add",
                            vm.getName());
                    continue;
                }

                if (!vm.isAccessible()) {
                    alerter.l7info(Options.prefixedBy(sourceParent),
                            "nutanix.services.job.ict.cannot.add2",
                            vm.getName(),
                            sourceLu.getName());
                    continue;
                }

                if (vm.hasAllVolumeGroupDisk()) {
                    alerter.l7info(Options.prefixedBy(sourceParent),
                            "nutanix.services.job.ict.cannot.add3",
                            vm.getName());
                    continue;
                }

                if (vm.hasAllSharedDisk()) {
                    alerter.l7info(Options.prefixedBy(sourceParent),
                            "nutanix.services.job.ict.cannot.add4",
                            vm.getName());
                    continue;
                }

                // Checked only after all the per-VM checks, so skipped VMs were still logged where
                // those checks failed.
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }

                int position = lastPosition + 1;
                SourceObject sourceObject;
                // Only a Job parent of type BACKUP adds objects; a SiteRecoveryAction or any other
                // parent throws and ends the run.
                if (sourceParent instanceof Job) {
                    switch (job.getType()) {
                        case BACKUP:
                            // if source item does not exist yet we will add it to job
                            String targetStorageVid = sourceContainer.getTargetVid().get(0);
                            String targetVid = null;
                            Pair<String, String> targetVidTargetStorageVidPair = detectTargetVid(sourceContainer,
                                    vm,
                                    targetStorageVid,
                                    job.getJobOptions().isMapNewSourceItem(),
                                    logPrefixOptions);

                            if (targetVidTargetStorageVidPair != null) {
                                targetVid = targetVidTargetStorageVidPair.getOne();
                                targetStorageVid = targetVidTargetStorageVidPair.getTwo();
                            }

                            // The disks come from the VM's current disk list. The boolean argument
                            // is true unless the job's application-aware mode is NONE.
                            sourceObject = constructSourceObjectForVm(sourceParent,
                                    sourceContainer,
                                    sourceVid,
                                    position,
                                    vm.getName(),
                                    null,
                                    targetStorageVid,
                                    null,
                                    null,
                                    null,
                                    InventoryTypeService.toVidArray(vm.getVirtualDisks()),
                                    null,
                                    job.getJobOptions().getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE, null, targetVid);
                            // A null result adds nothing and does not use up the position.
                            if (sourceObject != null) {
                                addSourceObjectToParent(sourceParent, sourceObject);
                                lastPosition++;
                                alerter.l7info(logPrefixOptions, "services.ict.add.ict4",
                                        vm.getName(),
                                        sourceVid,
                                        sourceLu.getName(),
                                        sourceContainer.getSourceVid());
                                // Besides the log entry, a lazy warning alarm tells that the VM
                                // was added to the job automatically.
                                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT,
                                        new SourceItemAutoAddedToJobAlarm(job, vm,
                                                eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), InventoryTypeService.toVid(vm))));
                            }
                            break;
                        default:
                            throw new FeatureNotSupportedException();
                    }
                } else if (sourceParent instanceof SiteRecoveryAction) {
                    SiteRecoveryAction action = (SiteRecoveryAction) sourceParent;
                    switch (action.getType()) {
                        default:
                            throw new FeatureNotSupportedException("Not support action type: " + action.getType());
                    }
                } else {
                    throw new FeatureNotSupportedException();
                }
            }
        }

        // Vids left in sourceVidSet were not seen under any processed container; their objects are
        // looked up in mappings and handed on together.
        handleVmMovedOutOfSlu(sourceParent, CollectionUtils.collect(mappings, sourceVidSet));

        // Saving once at the end persists all additions and moves of this rescan together.
        gr.saveAndFlush(sourceParent);
    }


    /**
     * Only a NutanixCluster parent is supported; any other parent throws
     * FeatureNotSupportedException.
     */
    private List<com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine> collectChildVirtualMachines(Identifiable parent) throws NutanixDiscoveryServiceException {
        if (parent instanceof NutanixCluster) {
            return virtualMachineService.getByCluster((NutanixCluster) parent);
        }
        throw new FeatureNotSupportedException();
    }

}
