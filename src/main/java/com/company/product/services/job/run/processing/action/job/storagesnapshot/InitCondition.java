/*
 * Reads the job's storage snapshot mode and finds the storage snapshot integration for the job's
 * hypervisor type. It then checks every VM of the execution steps that will run against that
 * integration. The first supported storage becomes the reference that each later VM must match.
 * The result is stored as a BackupFromStorageSnapshotInfo action state in the run context, which
 * RemoveVmSnapshot reads. Each problem is reported through handleActionFailed rather than by
 * skipping.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Options;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Decides whether a backup run is made from a storage snapshot. When the job asks for it, every source VM that runs
 * must lie on one array volume that can take snapshots; then the run's storage snapshot state is set up with that
 * storage and the VMs, and the next storage snapshot actions work on it. Otherwise no state is set (they all skip),
 * and the job either goes on with its standard backup or fails, as its storage snapshot mode says.
 */
@Component(InitCondition.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class InitCondition extends AbstractStorageSnapshotAction {

    /**
     * Also used in the Component annotation, so other code can refer to this prototype bean
     * through the constant.
     */
    public static final String BEAN_NAME = "StorageSnapshotInitCondition";

    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        final JobRunContext jobRunContext = request.getContext();
        final Job job = jobRunContext.getJob();
        try {
            // Throws for an unsupported job type; the catch below turns that into a failed action.
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            final JobOptions options = gr.reattach(job.getJobOptions());
            // No mode, or NONE, means the job did not ask for a storage snapshot. The action skips
            // without adding state, and RemoveVmSnapshot then skips as well.
            if (options == null || options.getBackupFromStorageSnapshotMode() == null
                    || options.getBackupFromStorageSnapshotMode() == JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE) {
                return RunJobActionResponse.skipped();
            }
            final StorageSnapshotServiceIntegration integration =
                    integrationLocatorService.getIntegrations(StorageSnapshotServiceIntegration.class).get(job.getHvType());
            // A hypervisor type without an integration is reported as a failure, not as a skip,
            // because the job did ask for a storage snapshot.
            if (integration == null) {
                return handleActionFailed(job, jobRunContext, "storage snapshots are not supported for " + job.getHvType());
            }
            // If there is no step state, no VM is checked and the action skips below.
            final ExecutionStepState steps = jobRunContext.getActionState(ExecutionStepState.class);
            GetSupportedStorageSnapshotResponse storage = null;
            // Keyed by vid, so a VM named by two steps is stored once.
            final ConcurrentMap<String, StorageSnapshotVmInfo> vms = new ConcurrentHashMap<>();
            if (steps != null) {
                for (ExecutionStepMetadata step : steps.getJobObjectToStep().values()) {
                    // Only steps that will run and that carry source info constrain the storage.
                    if (step.getRunType() != ExecutionStepMetadata.RUN_TYPE.RUN || step.getSrcInfo() == null) {
                        continue;
                    }
                    final String vid = step.getSrcInfo().getVid();
                    final Object item = InventoryUtils.get(gr, vid);
                    // Inventory items that are not VMs are passed over rather than failing the
                    // check.
                    if (!(item instanceof VirtualMachine vm)) {
                        continue;
                    }
                    final GetSupportedStorageSnapshotResponse vmStorage = integration.getSupportedStorageSnapshot(vm);
                    // One unsupported VM ends the whole check. The integration's reason is used
                    // when it exists; otherwise the message names the VM.
                    if (vmStorage == null || !vmStorage.isSupported()) {
                        return handleActionFailed(job, jobRunContext, vmStorage == null || vmStorage.getReason() == null
                                ? "the storage of " + vm.getName() + " cannot take storage snapshots" : vmStorage.getReason());
                    }
                    // The first supported VM sets the reference. Each later VM must match its
                    // snapshot uuid and its hypervisor storage vid, where String.valueOf makes two
                    // null vids compare equal. For example, VM A on volume X and VM B on volume Y
                    // fails, and the message names both storages.
                    if (storage == null) {
                        storage = vmStorage;
                    } else if (!storage.getStorageSnapshotUuid().equals(vmStorage.getStorageSnapshotUuid())
                            || !String.valueOf(storage.getHypervisorStorageVid()).equals(String.valueOf(vmStorage.getHypervisorStorageVid()))) {
                        // one storage snapshot serves the run: all VMs must be on the same volume
                        return handleActionFailed(job, jobRunContext, "the source VMs lie on more than one storage ("
                                + storage.getStorageName() + ", " + vmStorage.getStorageName() + ")");
                    }
                    // Only the vid is set; the entry's other fields keep their defaults.
                    vms.put(vid, new StorageSnapshotVmInfo().setVid(vid));
                }
            }
            // Storage is still null when no running step had a VM, so no state is added.
            if (storage == null) {
                return RunJobActionResponse.skipped();
            }
            // Besides the array storage, the state keeps the hypervisor storage vid and its name
            // as found in the inventory.
            jobRunContext.addActionState(new BackupFromStorageSnapshotInfo()
                    .setStorageType(storage.getStorageType())
                    .setStorageVid(storage.getStorageVid())
                    .setStorageName(storage.getStorageName())
                    .setOriginalHypervisorStorageVid(storage.getHypervisorStorageVid())
                    .setOriginalHypervisorStorageName(nameOf(storage.getHypervisorStorageVid()))
                    .setHostMorId(storage.getHostMorId())
                    .setVms(vms));
            alerter.info(Options.prefixedBy(job), "backup from storage snapshot of " + storage.getStorageName() + " for " + vms.size() + " VM(s)");
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Any thrown error, including from the job type assertion, is logged and passed on
            // with its message.
            alerter.error(t);
            return handleActionFailed(job, jobRunContext, t.getMessage());
        }
    }

    /**
     * Returns the inventory name when the vid resolves to a named item; otherwise it returns the
     * vid itself, which is null for a null vid.
     */
    private String nameOf(final String vid) {
        final Object item = vid == null ? null : InventoryUtils.get(gr, vid);
        return item instanceof com.company.product.services.core.model.Identifiable identifiable ? identifiable.getName() : vid;
    }

    /**
     * A fixed weight of 1, however many VMs are checked.
     */
    @Override
    public int getRunWeight(final JobRunContext jobRunContext) {
        return 1;
    }
}
