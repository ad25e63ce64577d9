package com.company.product.services.job.run.processing.service.dataCopy;

import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.Net;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.MappingResolver;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.transporter.loadBalancing.dto.LoadDetailsHolder;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Helpers shared by the data copy actions: how many disks a data copy processes at once, the disk
 * and NIC mappings of a recovery, and the recognition of failures that a rebuilt request may fix.
 */
@Service
public class DataCopyProcessingService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * The number of disks processed in parallel: the generic task load allocated on the most
     * loaded side (the smallest allocation over the transporters), at least 1. After a generic
     * transporter error each retry halves it, to take load off the transporters.
     */
    public int determineProcessedDiskCount(boolean genericTransporterErrorEncountered, Map<Long, LoadDetailsHolder> allocatedLoad, int runCount) {
        int disks = Integer.MAX_VALUE;
        if (allocatedLoad != null) {
            for (LoadDetailsHolder holder : allocatedLoad.values()) {
                if (holder == null || holder.getLoadMap() == null) {
                    continue;
                }
                Map<Long, Integer> tasks = holder.getLoadMap().get(TransporterHost.LOAD_TYPE.GENERIC_TASK);
                if (tasks == null) {
                    continue;
                }
                int sum = 0;
                for (Integer value : tasks.values()) {
                    sum += value == null ? 0 : value;
                }
                disks = Math.min(disks, sum);
            }
        }
        if (disks == Integer.MAX_VALUE || disks < 1) {
            disks = 1;
        }
        if (genericTransporterErrorEncountered) {
            disks = Math.max(1, disks >> Math.max(1, runCount));
        }
        return disks;
    }

    /**
     * Maps the source disk identifiers of the job object to the target storage identifiers. Disks
     * the user skipped are left out; a mapping without a target goes to the default target
     * storage.
     */
    public Map<String, String> createDiskMappingForRecovery(Job job, SourceObject jobObject, EventConstants.ACTIVITY activity,
            SavepointSelectionResponse savepointSelection, MappingResolver mappingResolver) {
        Map<String, String> mapping = new LinkedHashMap<>();
        String defaultStorage = mappingResolver.resolveDefaultTargetStorage(jobObject);
        List<? extends ComponentMapping> componentMappings = jobObject.getComponentMappings();
        if (componentMappings != null) {
            for (ComponentMapping componentMapping : componentMappings) {
                if (componentMapping.getTargetNetworkVid() != null || componentMapping.isSkipped()) {
                    continue;
                }
                String target = mappingResolver.resolveDiskTargetIdentifier(componentMapping);
                mapping.put(componentMapping.getSourceIdentifier(), target != null ? target : defaultStorage);
            }
        }
        alerter.l7info(Options.prefixedBy(job, jobObject), "services.jobrunner.jo.action.recovery.disk.mapping", activity,
                savepointSelection != null && savepointSelection.hasSavepoint() ? savepointSelection.getSavepoint().getName() : "", mapping.toString());
        return mapping;
    }

    /**
     * Maps the source NIC identifiers of the job object to target network identifiers. A NIC
     * mapped to a network that no longer exists goes to the default target network.
     */
    public Map<String, String> createNicMappingForRecovery(SourceObject jobObject, SavepointSelectionResponse savepointSelection, MappingResolver mappingResolver) {
        Map<String, String> mapping = new LinkedHashMap<>();
        List<? extends ComponentMapping> componentMappings = jobObject.getComponentMappings();
        if (componentMappings == null) {
            return mapping;
        }
        Net defaultNetwork = null;
        for (ComponentMapping componentMapping : componentMappings) {
            if (componentMapping.getTargetNetworkVid() == null || componentMapping.isSkipped()) {
                continue;
            }
            Net network = InventoryUtils.get(gr, componentMapping.getTargetNetworkVid());
            if (network == null) {
                if (defaultNetwork == null) {
                    defaultNetwork = mappingResolver.resolveDefaultTargetNetwork(jobObject);
                }
                network = defaultNetwork;
            }
            if (network != null) {
                mapping.put(componentMapping.getSourceIdentifier(), mappingResolver.resolveNicTargetIdentifier(network));
            }
        }
        return mapping;
    }

    /**
     * Whether a failed data copy failed because the disk mapping no longer matches the VM (the
     * reason names the mapping), so a request rebuilt from the current inventory may succeed.
     * A stopped run is never retried.
     */
    public boolean detectInvalidDiskMappingError(SourceObjectInfo srcInfo, RunDataCopyResponse response, StopListener stopListener) {
        if (response == null || !response.isFail() || (stopListener != null && stopListener.isStopped())) {
            return false;
        }
        String reason = response.getReason();
        boolean invalidMapping = reason != null && reason.toLowerCase(Locale.ROOT).contains("mapping");
        if (invalidMapping) {
            alerter.l7info("services.jobrunner.jo.action.invalid.disk.mapping", srcInfo == null ? "" : srcInfo.getName(), reason);
        }
        return invalidMapping;
    }

    /**
     * Records in the target repository what a backup copy wrote there: the target backup object
     * (found by the uuid the plugin reported, or created like the source one; a child job object's
     * is a child backup of its parent's, one copy at a time) with the copied savepoints, which
     * stay immutable for the job's period when the repository supports it. The job object then
     * points at the target backup object. A run that ended without a final
     * report of the plugin leaves nothing to record.
     *
     * @param targetBackupObject the target backup object when the caller knows it, else null
     * @return the vid of the target backup object, null when nothing was recorded
     */
    public synchronized String analyzeBackupObjectTarget(RunDataCopyResponse response, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean stopped,
            @N BackupObject targetBackupObject, @N JobExecutionStep jobExecutionStep, @N BackupCopyJob pluginJob, @N String scheduleName,
            @N Integer keepImmutableMinutes, String targetStorageVid) throws Exception {
        JobStateInfo lastState = response.getLastPluginJobState();
        if (!(lastState instanceof BackupFinishedJobStateInfo finished) || finished.getBackupObject() == null) {
            if (!stopped) {
                alerter.info(Options.prefixedBy(sourceObject), "backup copy of " + (srcInfo == null ? sourceObject.getSourceVid() : srcInfo.getName())
                        + " ended without a final report, nothing recorded in the target");
            }
            return null;
        }
        AbstractPluginBackupObject pbo = finished.getBackupObject();
        BackupObject bo = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(sourceObject);
                BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                BackupObject existing = targetBackupObject != null ? gr.reattach(targetBackupObject)
                        : gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, pbo.getUuid(),
                                BackupObject.FIELD_REPOSITORY, repository);
                if (existing == null) {
                    BackupObject source = InventoryUtils.get(gr, sourceObject.getSourceVid());
                    Job job = gr.reattach(sourceObject.getJob());
                    existing = new BackupObject()
                            .setUuid(pbo.getUuid())
                            .setName(source != null ? source.getName() : pbo.getUuid())
                            .setHvType(source != null ? source.getHvType() : CommonConstants.HvType.valueOf(String.valueOf(pbo.getHypervisor())))
                            .setSourceType(source != null ? source.getSourceType() : BackupObject.SOURCE_TYPE.valueOf(String.valueOf(pbo.getSourceType())))
                            .setJobUuid(job == null ? null : job.getUuid())
                            .setJobName(job == null ? null : job.getName())
                            .setIsChild(local instanceof ChildJobObject)
                            .setIsVmTemplate(source != null && source.isVmTemplate())
                            .setStats(new BackupObjectStats());
                    existing.setCondition(Hierarchical.CONDITION.NORMAL);
                    existing.setRepository(repository);
                }
                existing.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
                noteChildBackups(local, existing);
                return (T) gr.save(existing);
            }
        });
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        boolean immutable = keepImmutableMinutes != null && keepImmutableMinutes > 0 && repository.isImmutableObjectLockSupported();
        if (pbo.getSavepoints() != null) {
            for (AbstractPluginSavepoint psp : pbo.getSavepoints()) {
                Savepoint sp = createOrUpdateSavepointOperation.addOrUpdateSavepoint(bo, psp, repository);
                if (immutable && sp != null && sp.getId() != null) {
                    gr.write(() -> {
                        Savepoint local = gr.reattach(sp);
                        local.setImmutableExpired(local.getCreated().plusMinutes(keepImmutableMinutes));
                        gr.save(local);
                    });
                }
            }
        }
        String targetVid = InventoryTypeService.toVid(bo);
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            if (local != null && !targetVid.equals(local.getTargetVid())) {
                local.setTargetVid(targetVid);
                gr.save(local);
            }
        });
        alerter.info(Options.prefixedBy(sourceObject), "backup copy recorded in the target: " + targetVid
                + (scheduleName == null ? "" : " (schedule " + scheduleName + ")"));
        return targetVid;
    }

    /**
     * A child job object's backup (a VM of a vApp) is a child backup of its parent job object's backup, whichever of
     * the two is recorded first. Runs in the caller's write transaction, one caller at a time.
     */
    public void noteChildBackups(SourceObject local, BackupObject bo) {
        if (local instanceof ChildJobObject child && InventoryUtils.get(gr, child.getParentJobObject().getTargetVid()) instanceof BackupObject parent
                && !parent.getChildBackupObjectUuidList().contains(bo.getUuid())) {
            List<String> childUuids = parent.getChildBackupObjectUuidList();
            childUuids.add(bo.getUuid());
            gr.save(parent.setChildBackupObjectUuids(childUuids));
        } else if (local instanceof JobObject parentObject && parentObject.getChildren() != null) {
            List<String> childUuids = bo.getChildBackupObjectUuidList();
            for (ChildJobObject child : parentObject.getChildren()) {
                if (InventoryUtils.get(gr, child.getTargetVid()) instanceof BackupObject childBackup && !childUuids.contains(childBackup.getUuid())) {
                    childUuids.add(childBackup.getUuid());
                }
            }
            bo.setChildBackupObjectUuids(childUuids);
        }
    }
}
