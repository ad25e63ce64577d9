/*
 * Keeps a VMware job's source objects in line with the inventory after ICT changes. run reattaches
 * the job and fills the disk mappings of recovery objects from their recovery point. Unless the
 * trigger is a job run, it then reconciles the job's containers by job type. Last, it applies the
 * collected modifications. Any Throwable is wrapped into IctServiceException, and the
 * transactional settings roll back on it. Container reconciliation for backup and replication
 * gathers candidate VMs for each container, adds new ones at increasing positions, and passes the
 * job's VMs that no container yielded to move-out handling before one save. Recovery objects are
 * built from the container's target vids and the backup's last savepoint; failover, failback and
 * replication from backup throw FeatureNotSupportedException.
 */
package com.company.product.hypervisors.vmware.ict.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.events.SourceItemAutoAddedToJobAlarm;
import com.company.product.services.ict.integration.AbstractApplyJobIctChangesOperation;
import com.company.product.services.ict.model.IctModificationItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * VMware variant of applying ICT changes to a job. Backup and replication jobs take in the VMs that come into their
 * folder, cluster, host, resource pool, tag and policy containers, and let go of those that left them; recovery jobs
 * follow their repository and job group containers. The changes collected for the job's objects (new disks and
 * adapters, removed sources, migrated replicas) apply to every job type.
 */
@Component("VmwareApplyJobIctChangesOperation")
public class ApplyJobIctChangesOperation extends AbstractApplyJobIctChangesOperation {

    /**
     * rollbackFor Throwable makes checked exceptions roll back too; the wrapped
     * IctServiceException still leaves the method, so every failure in run undoes its changes.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    @Override
    public void run(Job job, IctService.REASON reason, List<IctModificationItem> modifications) throws IctServiceException {
        try {
            // The parameter is reassigned so that every later step reads and changes the
            // reattached instance, which is also the one handleInventoryItemsMovements saves.
            job = gr.reattach(job);
            // Disk mapping runs for every reason, job runs included, and before container
            // handling.
            if (job.getType() == Job.TYPE.RECOVERY_VMS) {
                mapRecoveryPointDisks(job);
            }
            // a job run only checks its own objects; the containers are followed after inventory changes
            if (!IctService.REASON.JOB_RUN.equals(reason)) {
                // A null exclusion list becomes an empty one, so the contains and disjoint checks
                // further down need no null test.
                List<String> excluded = job.getJobOptions().getExcludedVid() == null ? new ArrayList<>() : job.getJobOptions().getExcludedVid();
                switch (job.getType()) {
                    case BACKUP:
                    case REPLICATION:
                        handleInventoryItemsMovements(job, job.getContainers(), job.getObjects(), excluded);
                        break;
                    case RECOVERY_VMS:
                        handleRepositoryAndJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), excluded, reason);
                        break;
                    case RECOVERY_VMS_FROM_TAPE:
                        handleTapeAndJobGroupItemsMovements(job, job.getContainers(), job.getObjects(), excluded, reason);
                        break;
                    // Other job types get no container handling; only the modifications below
                    // apply to them.
                    default:
                        break;
                }
            }
            // Modifications are applied for every job type and reason, after any container
            // changes.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            // Checked and unchecked failures alike leave as the declared IctServiceException.
            throw new IctServiceException(t);
        }
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    @Override
    public void runOnSiteRecoveryAction(SiteRecoveryAction action, IctService.REASON reason, List<IctModificationItem> modifications)
            throws IctServiceException {
        try {
            // A site recovery action has no containers to follow, so only the modifications are
            // applied.
            if (modifications != null && !modifications.isEmpty()) {
                handleModificationEvents(modifications);
            }
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    /**
     * A recovered (or booted) VM goes to the container's host or cluster, storage, network and folder (target vids
     * 0 to 3), with the disks and adapters of the backup's last savepoint.
     */
    @Override
    protected SourceObject constructSourceObjectForRecovery(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                            int position, String targetName, BackupObject bo) {
        // Without a savepoint, the disk and adapter arrays passed below stay null.
        Savepoint savepoint = bo.getLastSavepoint();
        return constructSourceObjectForVm(sourceParent, sourceContainer, sourceVid, position, targetName,
                target(sourceContainer, 0), target(sourceContainer, 1), null, target(sourceContainer, 2), null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualDisks()) : null,
                savepoint != null ? InventoryTypeService.toVidArray(savepoint.getVirtualNics()) : null,
                false, target(sourceContainer, 3), null);
    }

    @Override
    protected SourceObject constructSourceObjectForFlashBoot(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                             int position, String targetName, BackupObject bo) {
        // A flash boot object is built exactly as a recovery object.
        return constructSourceObjectForRecovery(sourceParent, sourceContainer, sourceVid, position, targetName, bo);
    }

    @Override
    protected SourceObject constructSourceObjectForFailover(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                            int position, String targetName,
                                                            com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        // Failover objects are never built for VMware; callers always get
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForFailback(Identifiable sourceParent, SourceContainer sourceContainer, String sourceVid,
                                                            int position, String targetName,
                                                            com.company.product.services.hypervisor.interfaces.VirtualMachine vm) {
        throw new FeatureNotSupportedException();
    }

    @Override
    protected SourceObject constructSourceObjectForReplicationFromBackup(Identifiable sourceParent, SourceContainer sourceContainer,
                                                                         String sourceVid, int position, String targetName,
                                                                         BackupObject bo) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Returns null when the container has no target list or it is too short; with two target vids,
     * indexes 2 and 3 yield null, and those arguments are passed as null.
     */
    private static String target(SourceContainer container, int index) {
        List<String> targets = container.getTargetVid();
        return targets != null && targets.size() > index ? targets.get(index) : null;
    }

    /**
     * Adds the VMs found under the job's VMware and policy containers (new and moved ones take the positions after
     * the current last one) and hands the job's VMs no longer found under any container on to move-out handling.
     */
    private void handleInventoryItemsMovements(Job job, List<? extends SourceContainer> sourceContainers,
                                               List<? extends SourceObject> sourceObjects, List<String> excludedVidList) throws Exception {
        // Each VM added or moved takes lastPosition + 1 and then bumps the counter; with a current
        // maximum of 4, two new VMs get 5 and 6.
        int lastPosition = getMaxPosition(sourceContainers, sourceObjects);
        Map<String, ? extends SourceObject> mappings = getSourceVidToSourceObjectMapping(sourceObjects, null);
        // A copy is needed because removing from the key set view would remove entries from
        // mappings. Every VM found under some container is removed from it, so what is left at the
        // end are the job's VMs that no container yielded.
        Set<String> sourceVidSet = new HashSet<>(mappings.keySet());
        // Used by isBeingUsedAsTarget to keep a replication from taking VMs that the job already
        // uses as targets.
        Set<String> targetVidSet = getTargetVidSet(sourceObjects);
        Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(job);

        handleSourceLuMoveUnderAnotherSourceLu(job, sourceContainers, sourceObjects);

        for (SourceContainer sourceContainer : sourceContainers) {
            String luVid = sourceContainer.getSourceVid();
            boolean policy = isPolicyContainer(luVid);
            // Containers of another hypervisor type are skipped. Policy containers pass whatever
            // their vid, since their VMs come from rule groups and not from the inventory tree.
            if (!policy && InventoryTypeService.getTypeInfoFromVid(luVid).getHvType() != job.getHvType()) {
                continue;
            }
            Identifiable sourceLu = (Identifiable) InventoryUtils.get(gr, luVid);
            // When the container item is gone, its VMs are not gathered. Job VMs found under no
            // other container then stay in sourceVidSet and reach move-out handling.
            if (sourceLu == null) {
                alerter.l7error(logPrefixOptions, "services.job.ict.cannot.find.lu", luVid);
                continue;
            }
            List<VirtualMachine> candidates = new ArrayList<>();
            if (policy) {
                candidates = collectObjectsByPolicyRuleGroup(job);
            } else {
                // Every VM in the repository is checked against the container. Because parentVids
                // walks whole parent chains, a VM in a subfolder of the job's folder counts as
                // under that folder.
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    // a VM the vCenter no longer has is kept in the inventory while jobs hold it, but is under no container
                    if (vm.getCondition() != Hierarchical.CONDITION.NOT_FOUND && parentVids(vm).contains(luVid)) {
                        candidates.add(vm);
                    }
                }
            }
            // Holds only this container's objects. A VM already here is skipped, while a VM held
            // through another container can still be moved here below.
            Map<String, ? extends SourceObject> inThisContainer = getSourceVidToSourceObjectMapping(sourceObjects, sourceContainer);
            for (VirtualMachine vm : candidates) {
                String sourceVid = InventoryTypeService.toVid(vm);
                // The vid is removed before any skip check. Excluded, template and inaccessible
                // VMs therefore still count as found and are not treated as moved out.
                sourceVidSet.remove(sourceVid);
                // Exclusion matches the VM's own vid or any ancestor or tag vid, so excluding a
                // folder excludes every VM under it.
                if (inThisContainer.containsKey(sourceVid) || excludedVidList.contains(sourceVid)
                        || !Collections.disjoint(excludedVidList, parentVids(vm))) {
                    continue;
                }
                // mappings.get returns null for a VM not yet in the job. When the call reports a
                // move, the object has taken position lastPosition + 1, so the counter advances.
                if (handleExistingSourceObjectMoveToAnotherSourceContainer(mappings.get(sourceVid), job, vm, sourceLu, sourceContainer,
                        lastPosition + 1)) {
                    lastPosition++;
                    continue;
                }
                // templates are not protected; a replication does not replicate replicas (its own or others')
                if (vm.isVmTemplate() || job.getType() == Job.TYPE.REPLICATION
                        && (vm.isReplica() || isBeingUsedAsTarget(sourceVid, targetVidSet, logPrefixOptions, vm.getName()))) {
                    continue;
                }
                // An inaccessible VM is only logged. Since it is not added, a later ICT pass can
                // still add it.
                if (!vm.isAccessible()) {
                    alerter.l7info(logPrefixOptions, "vmware.services.job.ict.cannot.add2", vm.getName(), sourceLu.getName());
                    continue;
                }
                if (ictOperationUtilityService.shouldSkipNewSourceItem()) {
                    continue;
                }
                // The object is added before the position counter moves and before the log and
                // alarm are raised.
                addSourceObjectToParent(job, newSourceObject(job, sourceContainer, vm, lastPosition + 1, logPrefixOptions));
                lastPosition++;
                alerter.l7info(logPrefixOptions, "services.ict.add.ict4", vm.getName(), sourceVid, sourceLu.getName(), luVid);
                alerter.alarmWarningLazy(EventConstants.SOURCE.ICT, new SourceItemAutoAddedToJobAlarm(job, vm,
                        eventRenderingService.describe(EventConstants.ACTIVITY.NONE, vm.getHvType(), sourceVid)));
            }
        }
        // The move-out set is built from mappings and the vids left in sourceVidSet, after all
        // containers have been walked.
        handleVmMovedOutOfSlu(job, CollectionUtils.collect(mappings, sourceVidSet));
        // A single save after the loop flushes additions and move-outs together inside the
        // transaction.
        gr.saveAndFlush(job);
    }

    /**
     * A backup writes the VM to the container's target storage (a repository); a replica is made on the container's
     * host or cluster, storage, network and folder (target vids 0 to 3) and is named as the job names its replicas.
     */
    private SourceObject newSourceObject(Job job, SourceContainer container, VirtualMachine vm, int position, Options logPrefixOptions) {
        String sourceVid = InventoryTypeService.toVid(vm);
        String[] disks = InventoryTypeService.toVidArray(vm.getVirtualDisks());
        // Only backup and replication jobs reach here, so the other branch builds replicas.
        if (job.getType() == Job.TYPE.BACKUP) {
            String targetStorageVid = target(container, 0);
            String targetVid = null;
            // A detected pair replaces both values: its first element becomes the target vid and
            // its second the target storage; with no pair, target vid 0 stays the storage.
            var detected = detectTargetVid(container, vm, targetStorageVid, job.getJobOptions().isMapNewSourceItem(), logPrefixOptions);
            if (detected != null) {
                targetVid = detected.getOne();
                targetStorageVid = detected.getTwo();
            }
            // The flag is true when the job's application-aware mode is anything but NONE; backups
            // pass no adapter array.
            return constructSourceObjectForVm(job, container, sourceVid, position, vm.getName(), null, targetStorageVid, null, null,
                    null, disks, null, job.getJobOptions().getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE, null, targetVid);
        }
        String name = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions().getNamingType(), vm.getName(), null);
        SourceObject replica = constructSourceObjectForVm(job, container, sourceVid, position, name, target(container, 0),
                target(container, 1), null, target(container, 2), null, disks,
                InventoryTypeService.toVidArray(vm.getVirtualNics()), false, target(container, 3), null);
        // The flag is set only on replicas; a backup object never gets it here.
        replica.setFlag(SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET, true);
        return replica;
    }

    /**
     * A VM made from a backup gets the disks of its recovery point (on the object's target storage), unless the object
     * maps disks already. Each is named by the VMware disk of that file (the one in the target's vCenter when it has
     * it).
     */
    private void mapRecoveryPointDisks(Job job) {
        for (SourceObject jo : job.getObjects()) {
            Object source = InventoryUtils.get(gr, jo.getSourceVid());
            // An explicit savepoint vid wins; otherwise a backup source gives its last savepoint;
            // anything else yields null and the object is skipped.
            Savepoint savepoint = jo.getSavepointVid() != null ? InventoryUtils.get(gr, jo.getSavepointVid())
                    : source instanceof BackupObject bo ? bo.getLastSavepoint() : null;
            // An object that already maps any virtual disk is left untouched. This keeps existing
            // mappings and keeps repeated runs from adding duplicates.
            if (savepoint == null || jo.getComponentMappings().stream().anyMatch(cm -> InventoryTypeService.isVirtualDisk(cm.getSourceVid()))) {
                continue;
            }
            Object target = jo.getTargetLuVid() == null ? null : InventoryUtils.get(gr, jo.getTargetLuVid());
            // Each savepoint disk is matched by file name against the discovered VMware disks. If
            // none match, that disk gets no mapping.
            for (com.company.product.services.savepoint.core.model.Disk disk : savepoint.getVirtualDisks()) {
                gr.getMultipleByAttribute(com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk.class, null,
                                "fileName", disk.getIdentifier()).stream()
                        .min(java.util.Comparator.comparing(vmDisk -> !(target instanceof com.company.product.services.hypervisor.interfaces.DiscoveryItemAware<?> aware)
                                || !aware.getDiscoveryItem().equals(vmDisk.getInstalledInVm().getDiscoveryItem())))
                        .ifPresent(vmDisk -> jo.addNewComponentMapping(InventoryTypeService.toVid(vmDisk), ComponentMapping.MAPPING_TYPE.NORMAL,
                                null, null, disk.getIdentifier()));
            }
        }
    }

    /** The vids of the folders, resource pools, host, cluster and tags a VM is under. */
    private static Set<String> parentVids(VirtualMachine vm) {
        Set<String> vids = new HashSet<>();
        // Each of the four starting points is walked up to its top ancestor, and a null start adds
        // nothing.
        for (Hierarchical parent : new Hierarchical[] {vm.getFolder(), vm.getResourcePool(), vm.getHost(), vm.getCluster()}) {
            for (Hierarchical p = parent; p != null; p = p.getParent()) {
                vids.add(InventoryTypeService.toVid(p));
            }
        }
        // Tags are added as they are, without their own parents.
        vm.getTags().forEach(tag -> vids.add(InventoryTypeService.toVid(tag)));
        return vids;
    }
}
