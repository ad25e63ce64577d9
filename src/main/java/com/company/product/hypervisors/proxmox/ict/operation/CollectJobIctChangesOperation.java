/*
 * Runs the per-source-object ICT checks for Proxmox jobs and reports their outcome in a shared
 * RunIctOnSourceObjectResponse. doCheckSourceObjectForIct picks a fixed list of checks from the
 * job type, runs them left to right against that one response, and hands the collected
 * CheckResults to postprocessCheckResponse. Most checks do work only for the JOB_RUN reason while
 * the response's run value is still NEUTRAL. Of the checks defined here, only the storage check
 * fails a run. The volatile-object check sets a flag, and the pool check raises a warning. The
 * replica-migration override compares where the replica VM and its disks now live with the
 * recorded vids and adds modifications for any that moved.
 */
package com.company.product.hypervisors.proxmox.ict.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.events.ReplicaContainerMigratedAlarm;
import com.company.product.services.ict.events.ReplicaStorageMigratedAlarm;
import com.company.product.services.ict.events.StorageNotAvailableAlarm;
import com.company.product.services.ict.integration.AbstractCollectIctChangesOperation;
import com.company.product.services.ict.model.NotAvailableItemInfo;
import com.company.product.services.ict.utility.CheckResult;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct22;
import com.company.product.services.job.run.processing.action.jobObject.events.EventIct33;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.GetVolatileObjectsRequest;
import com.company.product.services.util.volatiles.dto.VolatileObjectShortInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("ProxmoxCollectJobIctChangesOperation")
public class CollectJobIctChangesOperation extends AbstractCollectIctChangesOperation {
    /**
     * Used only by checkSourceVm, to list volatile objects that are still attached to the source
     * VM.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    @Override
    protected Class<? extends Enum> getValidTypeClass() {
        return ProxmoxConstants.TYPE.class;
    }

    /**
     * Builds one response per request and only supports sources whose parent is a Job. Each job
     * type maps to its own ordered list of checks. Every check receives the same response object.
     * Java evaluates the arguments of CollectionUtils.arl left to right, so each check sees
     * whatever the earlier calls in its list have already written to that response.
     */
    @Override
    protected RunIctOnSourceObjectResponse doCheckSourceObjectForIct(RunIctOnSourceObjectRequest request)
            throws IctServiceException{
        try{
            RunIctOnSourceObjectResponse response = new RunIctOnSourceObjectResponse();
            SourceObject sourceObject = request.getSourceObject();
            Identifiable sourceObjectParent = request.getSourceObjectParent();
            EventConstants.ACTIVITY activity = request.getActivity();
            IctService.REASON reason = request.getReason();
            // A non-Job parent reaches the FeatureNotSupportedException below and is wrapped like
            // any other failure.
            if(sourceObjectParent instanceof Job job){
                List<CheckResult> checkResultList;
                switch (job.getType()){
                    // Backup is the only job type that checks storages on the source side
                    // (isSource true). All other types check the target storages.
                    case BACKUP:
                        checkResultList = CollectionUtils.arl(
                                updateSourceItem(toCheckRequest(request), response),
                                checkSourceVm(reason, response, sourceObjectParent, sourceObject),
                                checkBackup(reason, activity, response, sourceObject, job),
                                checkStorage(reason, activity, response, sourceObjectParent, sourceObject, true),
                                checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                        break;
                    case RECOVERY_VMS:
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkRecovery(reason, activity, response, sourceObject, job),
                                checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                                checkVmPool(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                        break;
                    case FLASH_BOOT:
                        checkResultList = CollectionUtils.arl(
                                updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                checkFlashBoot(reason, activity, response, sourceObject, job),
                                checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                                checkVmPool(reason, activity, response, sourceObjectParent, sourceObject)
                        );
                        break;
                    case REPLICATION:
                        // A VM source gets the source-VM, pool and unsupported-protection checks.
                        // Any other source type gets the update by business object and the
                        // savepoint-based checkBackupReplication.
                        if (InventoryTypeService.isVm(sourceObject.getSourceVid())) {
                            checkResultList = CollectionUtils.arl(
                                    updateSourceItem(toCheckRequest(request), response),
                                    checkSourceVm(reason, response, sourceObjectParent, sourceObject),
                                    checkReplication(reason, activity, response, sourceObject, job),
                                    checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                                    checkVmPool(reason, activity, response, sourceObjectParent, sourceObject),
                                    checkUnsupportedProtectionAlarm(reason, activity, response, sourceObjectParent, sourceObject)
                            );
                        }
                        else {
                            checkResultList = CollectionUtils.arl(
                                    updateSourceBo(job, sourceObject.getSourceVid(), activity, response),
                                    checkReplication(reason, activity, response, sourceObject, job),
                                    checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false),
                                    checkBackupReplication(reason, activity, response, sourceObject, job)
                            );
                        }
                        break;
                    // Tape recovery runs only the target storage check and skips the update step
                    // entirely.
                    case RECOVERY_VMS_FROM_TAPE:
                        checkResultList = CollectionUtils.arl(
                                checkStorage(reason, activity, response, sourceObjectParent, sourceObject, false)
                        );
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
                // Runs only after every check in the list has been evaluated, so it receives the
                // complete list of CheckResults.
                postprocessCheckResponse(response, checkResultList);
                return response;
            }
            throw new FeatureNotSupportedException();
        } catch (Throwable t){
            throw new IctServiceException(t);
        }
    }

    /**
     * Walks up the hierarchy from item and remembers the highest ancestor whose condition is not
     * normal. It stops early at the first parent that is a ProxmoxHost whose discovery item is not
     * accessible, and returns that host. Example: storage (not normal), then host (normal,
     * accessible), then cluster (not normal), then root. This returns the cluster. If the host
     * were inaccessible, it would return the host. The method returns null when nothing on the
     * path qualifies.
     */
    @Override
    protected NotAvailableItemInfo whatParentIsNotAccessible(Hierarchical item){
        Hierarchical lastNotAccessible = null;
        while (item != null) {
            if (!item.getCondition().isNormal()) {
                lastNotAccessible = item;
            }
            if (item.getParent() == null) {
                break;
            }
            // The host test runs only after moving to a parent, so the starting item is judged by
            // its condition alone, even when it is itself a host.
            item = item.getParent();
            if (item instanceof ProxmoxHost && !((ProxmoxHost) item).getDiscoveryItem().isAccessible()) {
                lastNotAccessible = item;
                break;
            }
        }
        // The cast assumes every Hierarchical passed in is also Identifiable.
        return lastNotAccessible == null? null : new NotAvailableItemInfo((Identifiable) lastNotAccessible, lastNotAccessible.getCondition());
    }

    /**
     * Never changes run or retry. It always returns NEUTRAL/NEUTRAL and only sets a response flag
     * and logs a warning. A missing source VM, or a reason other than JOB_RUN, leaves the response
     * untouched.
     */
    private CheckResult checkSourceVm(
            IctService.REASON reason,
            RunIctOnSourceObjectResponse response,
            Identifiable sourceObjectParent,
            SourceObject sourceObject
    ) throws Exception{
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
        if(IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL){
            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            Options logPrefixOptions = ictOperationUtilityService.createLogPrefixOptions(sourceObjectParent);
            if (sourceVm != null) {
                // Look up volatile objects still present on the source VM
                GetVolatileObjectsRequest request = new GetVolatileObjectsRequest()
                        .setParent(sourceVm)
                        .setParentIdentifier(sourceVm.getPluginIdentifier())
                        .setObjectTypes(CollectionUtils.arl(new HasTypeId[]{
                                ProxmoxConstants.TYPE.PROXMOX_SNAPSHOT,
                                ProxmoxConstants.TYPE.PROXMOX_VM_STATE_LOCKED,
                                ProxmoxConstants.TYPE.PROXMOX_VM_STATE_POWERED_ON,
                                ProxmoxConstants.TYPE.PROXMOX_VM_STATE_FROZEN,
                                ProxmoxConstants.TYPE.PROXMOX_DIRTY_BITMAP,
                                ProxmoxConstants.TYPE.PROXMOX_OVERLAY_FILE,
                                ProxmoxConstants.TYPE.PROXMOX_DISK
                        }));

                // The list is built from the object id of every returned entry, whatever its type,
                // not only snapshots.
                List<VolatileObjectShortInfo> voDump = volatileObjectService.getParentVolatileObjectInfo(request);
                List<String> snapshotNames = new ArrayList<>();
                if (!voDump.isEmpty()) {
                    for (VolatileObjectShortInfo vo : voDump) {
                        snapshotNames.add(vo.getObjectId());
                    }
                }

                // One or more leftover objects of any of the seven requested types sets
                // SOURCE_VOLATILE_PRESENT. The log line lists each entry's string form, separated
                // by CRLF.
                if (snapshotNames.size() > 0) {
                    response.addToFlags(RunIctOnSourceObjectResponse.FLAG.SOURCE_VOLATILE_PRESENT);
                    alerter.l7warn(logPrefixOptions, "proxmox.services.job.ict.vm.snapshots", new Object[]{
                            StringUtils.join(voDump, "\r\n")
                    });
                }
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Warns without failing. The result is always NEUTRAL/NEUTRAL. An alarm is raised only when
     * both the source item and the target pool exist and the pool is not accessible. A pool vid
     * that no longer resolves produces no alarm.
     */
    private CheckResult checkVmPool(
            IctService.REASON reason,
            EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response,
            Identifiable sourceObjectParent,
            SourceObject sourceObject
    ) throws Exception{
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        if(IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                String vid = sourceObject.getTargetPoolVid();
                ProxmoxPool pool = InventoryUtils.get(gr, vid);
                if (pool != null) {
                    if (!pool.isAccessible()) {
                        CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);
                        alerter.alarmWarning(EventConstants.SOURCE.ICT, new EventIct33(
                                job, sourceItem, jobTypeDescriptor, EventIct33.POOL));
                    }
                }
            }
        }
        return new CheckResult(run, retry);
    }

    /**
     * Delegates to checkLatestSavepoint with the same flag combination as checkBackupReplication,
     * so the two currently behave identically.
     */
    private CheckResult checkFlashBoot(
            IctService.REASON reason,
            EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response,
            SourceObject sourceObject,
            Identifiable sourceObjectParent
    ) throws Exception {
        return checkLatestSavepoint(reason,  activity, response, sourceObject, sourceObjectParent,true, true, false);
    }

    private CheckResult checkBackupReplication(
            IctService.REASON reason,
            EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response,
            SourceObject sourceObject,
            Identifiable sourceObjectParent
    ) throws Exception{
        return checkLatestSavepoint(reason, activity, response, sourceObject, sourceObjectParent, true, true, false);
    }


    /**
     * Fails the run (FAIL with NEUTRAL retry) when at least one relevant storage counts as
     * inaccessible, and raises one error alarm per such storage. Source storages come from the
     * source VM's disks. Target storages come from the recorded target storage and disk mappings.
     * A missing source item skips the check.
     */
    private CheckResult checkStorage(
            IctService.REASON reason,
            EventConstants.ACTIVITY activity,
            RunIctOnSourceObjectResponse response,
            Identifiable sourceObjectParent,
            SourceObject sourceObject,
            boolean isSource
    ) throws Exception{
        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
         if(IctService.REASON.JOB_RUN.equals(reason) && response.getRun() == RunIctOnSourceObjectResponse.RUN.NEUTRAL) {
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (sourceItem != null) {
                // isSource is true only for the backup branch of doCheckSourceObjectForIct.
                Set<Storage> storageSet = isSource? collectSourceStorages(sourceItem) :  collectTargetStorages(sourceObject);
                // Keying by vid means two storage objects with the same vid produce only one
                // alarm.
                Map<String, Storage> inaccessibleStorageMap = new HashMap<>();
                for(Storage storage: storageSet){
                    if(isInaccessible(storage)){
                        inaccessibleStorageMap.put(InventoryTypeService.toVid(storage), storage);
                    }
                }
                if(!inaccessibleStorageMap.isEmpty()){
                    Job job = ictOperationUtilityService.getJob(sourceObjectParent);
                    run = RunIctOnSourceObjectResponse.RUN.FAIL;
                    retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;
                    CommonConstants.HvType hvType = ictOperationUtilityService.getHvType(sourceObjectParent);
                    JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(activity, hvType);
                    if (!inaccessibleStorageMap.isEmpty()) {
                        for (Storage inaccessibleStorage : inaccessibleStorageMap.values()) {
                            // The alarm carries the ancestor found by whatParentIsNotAccessible.
                            // That can be an inaccessible host rather than the storage itself.
                            NotAvailableItemInfo luInfo = whatParentIsNotAccessible((Hierarchical) inaccessibleStorage);
                            alerter.alarmError(EventConstants.SOURCE.ICT, new StorageNotAvailableAlarm(
                                    job, sourceItem,  luInfo,
                                    jobTypeDescriptor));
                        }
                     }
                }
            }
         }
        return new CheckResult(run, retry);
    }

    /**
     * A storage counts only when it is unreachable while its direct parent is reachable. Null
     * storages and storages under an unreachable parent are ignored. The cast assumes every
     * non-null Storage is Hierarchical with a non-null parent. Otherwise it throws, which the
     * caller turns into an IctServiceException.
     */
    private boolean isInaccessible(Storage storage){
        return storage != null && !storage.isAccessible() && ((Hierarchical)storage).getParent().isAccessible();
    }

    /**
     * Only a VirtualMachine contributes storages, so any other source type yields an empty set and
     * the storage check passes. A disk without storage adds null, which isInaccessible later
     * skips.
     */
    private Set<Storage> collectSourceStorages(Identifiable sourceItem){
        Set<Storage> storageSet = new HashSet<>();
        if(sourceItem instanceof VirtualMachine sourceVM) {
            for (VirtualDisk virtualDisk : sourceVM.getVirtualDisks()) {
                storageSet.add(virtualDisk.getStorage());
            }
        }
        return storageSet;
    }

    /**
     * Combines the target storage recorded on the source object with the target of every mapping
     * whose source is a virtual disk that still exists. Vids that do not resolve are dropped, so
     * an empty set is possible. Skipped mappings are included here, unlike in
     * getMigratedTargetStorageMappings.
     */
    private Set<Storage> collectTargetStorages(SourceObject sourceObject){
        Set<Storage> storageSet = new HashSet<>();
        String vid = sourceObject.getTargetStorageVid();
        Storage targetStorage = InventoryUtils.get(gr,vid);
        if(targetStorage != null){
           storageSet.add(targetStorage);
        }
        for(ComponentMapping cm : sourceObject.getComponentMappings()){
            String sourceVid = cm.getSourceVid();
            if(InventoryTypeService.isVirtualDisk(sourceVid) && InventoryUtils.exists(gr, sourceVid)){
                String targetVid = cm.getTargetVid();
                targetStorage = InventoryUtils.get(gr,targetVid);
                if(targetStorage != null){
                    storageSet.add(targetStorage);
                }
            }
        }
        return storageSet;
    }

    /**
     * Reports two independent kinds of replica drift. A host change is always added as a
     * modification, but it fails the run with retry PROHIBITED only for JOB_RUN. Disk storage
     * moves are only added as a modification and never change run or retry.
     */
    @Override
    protected CheckResult checkReplicaMigration(
            SourceObject sourceObject,
            Job job,
            IctService.REASON reason,
            RunIctOnSourceObjectResponse response,
            Identifiable source) {

        RunIctOnSourceObjectResponse.RUN run = RunIctOnSourceObjectResponse.RUN.NEUTRAL;
        RunIctOnSourceObjectResponse.RETRY retry = RunIctOnSourceObjectResponse.RETRY.NEUTRAL;

        VirtualMachine targetVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
        if(isReplicaContainerMigrated(sourceObject)){
            ProxmoxHost newTargetContainer = targetVm.getHost();

            // The modification records the vid of the host the replica VM is on now, whatever the
            // reason.
            response.addToModification(new ReplicaContainerMigratedAlarm(job, sourceObject, targetVm.getName())
                    .setTargetContainerVid(InventoryTypeService.toVid(newTargetContainer)));

            if(IctService.REASON.JOB_RUN.equals(reason)) {
                Identifiable oldTargetContainer = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
                // The error alarm names both the container recorded on the source object and the
                // VM's current host.
                alerter.alarmError(EventConstants.SOURCE.ICT, new EventIct22(
                        job, source, targetVm.getName(), oldTargetContainer, newTargetContainer));

                run = RunIctOnSourceObjectResponse.RUN.FAIL;
                retry = RunIctOnSourceObjectResponse.RETRY.PROHIBITED;
            }
        }

        // Runs even when the container has not moved. Note that the helper rewrites matching
        // mappings as a side effect.
        List<ComponentMapping> targetMappings = getMigratedTargetStorageMappings(sourceObject, targetVm.getVirtualDisks());
        if(!targetMappings.isEmpty()){
            response.addToModification(new ReplicaStorageMigratedAlarm(job, source, targetVm.getName())
                    .setMigratedComponentMappings(targetMappings));
        }

        return new CheckResult(run, retry);
    }

    /**
     * Accepts the recorded target as unchanged when its vid equals the replica VM's host vid or,
     * if the host belongs to one, that host's cluster vid. Example: the VM is on host H in cluster
     * C. A recorded target of H or C returns false, while a recorded target of another host H2
     * returns true.
     */
    private boolean isReplicaContainerMigrated(SourceObject sourceObject){
        VirtualMachine targetVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
        List<String> targetVmPossibleLuVids = new ArrayList<>(2);

        targetVmPossibleLuVids.add(InventoryTypeService.toVid(targetVm.getHost()));
        if(targetVm.getHost().getCluster() != null){
            targetVmPossibleLuVids.add(InventoryTypeService.toVid(targetVm.getHost().getCluster()));
        }
        Identifiable targetLu = InventoryUtils.getExisting(gr, sourceObject.getTargetLuVid());
        return !targetVmPossibleLuVids.contains(InventoryTypeService.toVid(targetLu));
    }

    /**
     * Pairs each replica disk with the first usable mapping whose source disk has the same name. A
     * mapping is usable when it is not skipped and its source is an existing virtual disk. If the
     * replica disk's storage vid differs from the mapping's target vid, the mapping is updated in
     * place to the current vid and collected. Example: a mapping with target S1 for a disk now on
     * S2 is set to S2 and returned. A replica disk with no name match is left alone.
     */
    private List<ComponentMapping> getMigratedTargetStorageMappings(SourceObject sourceObject, List<VirtualDisk> disks) {
        List<? extends ComponentMapping> mappings = sourceObject.getComponentMappings();
        List<ComponentMapping> migratedTargetStorageMappings = new ArrayList<>();

        for (VirtualDisk replicaDisk : disks) {
            for (ComponentMapping mapping : mappings) {
                if (!mapping.isSkipped()
                        && InventoryTypeService.isVirtualDisk(mapping.getSourceVid())
                        && InventoryUtils.exists(gr, mapping.getSourceVid())) {
                    VmVirtualDisk sourceDisk = InventoryUtils.getExisting(gr, mapping.getSourceVid());
                    if (replicaDisk.getName().equals(sourceDisk.getName())) {
                        String replicaStorageVid = InventoryTypeService.toVid(replicaDisk.getStorage());
                        if(!replicaStorageVid.equals(mapping.getTargetVid())) {
                            mapping.setTargetVid(replicaStorageVid);
                            migratedTargetStorageMappings.add(mapping);
                        }
                        // Stops at the first name match, even when the storage is unchanged, so a
                        // later mapping with the same disk name is never considered for this
                        // replica disk.
                        break;
                    }
                }
            }
        }
        return migratedTargetStorageMappings;
    }
}
