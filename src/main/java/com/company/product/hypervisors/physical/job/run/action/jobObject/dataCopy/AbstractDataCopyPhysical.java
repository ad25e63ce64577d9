package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.dto.Pair;
import com.company.product.api.plugin.features.job.JobConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of the data copies that recover a physical machine backup to a VM: the repository the
 * backup is read from, the disk mapping handed to the plugin, and the transfer options that
 * depend on the transporters.
 */
public abstract class AbstractDataCopyPhysical extends AbstractDataCopy {

    /**
     * Whether the job run of the last plugin call was stopped (or left its schedule window); false
     * before the first call.
     */
    protected boolean isStopped() {
        return getPluginStopListener().isStopped();
    }

    /**
     * The repository that holds the selected recovery point: the backup's repository, or for a
     * federated repository the member that actually stores the savepoint.
     */
    protected BackupRepository getSourceRecoveryRepository(BackupObject sourceItem, SavepointSelectionResponse spSelectionResult) {
        BackupRepository repository = sourceItem.getRepository();
        Savepoint savepoint = spSelectionResult == null ? null : spSelectionResult.getSavepoint();
        if (repository != null && repository.isFederatedRepository() && savepoint != null
                && savepoint.getActualRepositoryId() != null) {
            repository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }
        return repository;
    }

    /**
     * One mapping entry per source disk: its target storage and its size in the recovery point
     * (the job object's savepoint, else the backup's latest). Run inside a resolver read.
     */
    protected List<DiskMappingInfo> createListDiskMappingInfoFromDiskMapping(Map<String, String> vdiskMapping, JobObject jobObject) {
        List<DiskMappingInfo> result = new ArrayList<>(vdiskMapping == null ? 0 : vdiskMapping.size());
        if (vdiskMapping == null) {
            return result;
        }
        Savepoint savepoint = null;
        Pair<String, Long> spInfo = InventoryTypeService.fromVid(jobObject.getSavepointVid());
        if (spInfo != null) {
            savepoint = gr.get(Savepoint.class, spInfo.getTwo());
        }
        if (savepoint == null) {
            Identifiable source = InventoryUtils.get(gr, jobObject.getSourceVid());
            if (source instanceof BackupObject backupObject) {
                savepoint = backupObject.getLastSavepoint();
            }
        }
        for (Map.Entry<String, String> entry : vdiskMapping.entrySet()) {
            Long capacityKb = null;
            if (savepoint != null && savepoint.getVirtualDisks() != null) {
                for (Disk disk : savepoint.getVirtualDisks()) {
                    if (entry.getKey().equals(disk.getIdentifier())) {
                        capacityKb = disk.getCapacityInKb();
                        break;
                    }
                }
            }
            result.add(new DiskMappingInfo(entry.getKey(), entry.getValue(), capacityKb));
        }
        return result;
    }

    /**
     * NONE when the job turns acceleration off or both ends are one transporter; otherwise the
     * job's mode.
     */
    protected JobConstants.NETWORK_ACCELERATION_MODE getNetworkAccelerationMode(TransporterHost sourceNode, TransporterHost targetNode,
            Job job, Identifiable sourceObject, boolean skipAlarm) {
        JobOptions.NETWORK_ACCELERATION_MODE mode = job.getJobOptions().getNetworkAccelerationMode();
        if (mode == null || JobOptions.NETWORK_ACCELERATION_MODE.NONE.equals(mode)) {
            return JobConstants.NETWORK_ACCELERATION_MODE.NONE;
        }
        boolean differentNodes = targetNode != null && sourceNode != null && !targetNode.getId().equals(sourceNode.getId());
        return differentNodes ? DtoHelperService.convertTo(JobConstants.NETWORK_ACCELERATION_MODE.class, mode)
                : JobConstants.NETWORK_ACCELERATION_MODE.NONE;
    }

    /**
     * Traffic is encrypted unless the job turns it off or both ends are one transporter.
     */
    protected boolean isUseEncryptionMode(TransporterHost sourceNode, TransporterHost targetNode, Job job, Identifiable sourceObject) {
        if (JobOptions.ENCRYPTION_MODE.NONE.equals(job.getJobOptions().getEncryptionMode())) {
            return false;
        }
        return targetNode == null || sourceNode == null || !targetNode.getId().equals(sourceNode.getId());
    }
}
