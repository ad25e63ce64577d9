package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareTransporterVmResolver;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import com.company.product.hypervisors.vmware.job.run.action.dataCopy.VmwareSavepointCorruptionHandlingService;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the data copies of VMware job objects (backup, replication, recovery, flash boot,
 * failback): the VMware services they share, the repository a recovery point is read from and the
 * transfer options that depend on the transporters.
 */
public abstract class AbstractDataCopyVmware extends AbstractDataCopy {

    @Autowired
    protected VmwarePluginDtoHelperService vmwarePluginDtoHelperService;

    @Autowired
    protected VmwareDiscoveryService vmwareDiscoveryService;

    @Autowired
    protected VmwareTransporterVmResolver vmwareTransporterVmResolver;

    @Autowired
    protected VmwareSavepointCorruptionHandlingService savepointCorruptionHandlingService;

    /**
     * After a differential (changed block tracking) error the copy is not retried as it is: the
     * next run of the object starts with the tracking reset, as the failure history tells it.
     */
    protected void prohibitRetryOnDifferentialError(JobObjectRunContext context, RunDataCopyResponse response) {
        response.setRetry(false);
        alerter.l7info("vmware.services.jobrunner.jo.action.differential.error",
                context.getSrcInfo() == null ? null : context.getSrcInfo().getName());
    }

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
