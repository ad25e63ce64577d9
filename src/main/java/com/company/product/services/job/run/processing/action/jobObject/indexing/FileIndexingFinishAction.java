/*
 * Final step of file indexing for a backup job object, driven by the FileIndexingState that an
 * earlier step left on the shared run context. run builds the index record from the backup
 * target's last recovery point, has writeIndex collect the guest's file listings into per-volume
 * CSV files and archive them, then files the record, with the archive size, through
 * FileIndexingService. Once a state is found, it is removed and cleanupGuest runs whatever the
 * outcome, so each state is used once. run returns only succeeded or skipped, never failed, so
 * indexing trouble does not fail the backup.
 */
package com.company.product.services.job.run.processing.action.jobObject.indexing;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.FileSystemIndexWriterSession;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.indexing.core.dto.FileIndexingVolumeIndex;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.collect.WindowsFileIndexingCollectService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the data copy of a backup with file indexing, has the guest's files indexed through the
 * transporter (the disk volumes as the start of the indexing listed them), writes what it reports
 * as the index archive of the new recovery point, records the index with the archive's size and
 * removes the indexing scripts from the guest. A backup whose indexing was not started is
 * skipped; a failure here is reported and does not fail the backup.
 */
@Component("FileIndexingFinishAction")
@Scope("prototype")
public class FileIndexingFinishAction extends AbstractFileIndexingAction {

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private WindowsFileIndexingCollectService collectService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Gives the three stages an order: build the record, write and archive the index, then save
     * the record.
     */
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        // Without a state, the step returns before the try, so neither the state removal nor the
        // guest cleanup runs.
        FileIndexingState state = context.getActionState(FileIndexingState.class);
        if (state == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            // A two-slot side output filled by the record builder: slot 0 gets the recovery
            // point's uuid, slot 1 the backup's name.
            String[] pointAndVmName = new String[2];
            CreateSavepointRequest savepointRequest = toSavepointRequest(context, state, pointAndVmName);
            // Null when the target vid is invalid, the target is not a BackupObject, or it has no
            // recovery point; the finally block still clears the state and cleans the guest.
            if (savepointRequest == null) {
                return RunJobObjectActionResponse.skipped("no recovery point was made");
            }
            // The index is written before the record is saved, so the record carries the archive
            // size; if writing throws, no record is saved.
            savepointRequest.setFileIndexingDataSize(writeIndex(context, savepointRequest, pointAndVmName[0], pointAndVmName[1]));
            fileIndexingService.createSavepoint(savepointRequest);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // An error is reported but turns into a skip, so the job object is not failed by
            // indexing.
            return RunJobObjectActionResponse.skipped(t);
        } finally {
            // The state is removed before the guest cleanup; cleanupGuest catches its own errors,
            // so this finally block finishes.
            context.removeActionState(FileIndexingState.class);
            cleanupGuest(context);
        }
    }

    /**
     * The index record of the backup's newest recovery point, or null when the backup made none;
     * the point's uuid and the backup's name go to pointAndVmName.
     */
    private CreateSavepointRequest toSavepointRequest(JobObjectRunContext context, FileIndexingState state, String[] pointAndVmName) throws Exception {
        // The context's backup target vid takes precedence; the source object's target vid is the
        // fallback.
        String targetVid = context.getBackupTargetVid() != null ? context.getBackupTargetVid() : context.getSourceObject().getTargetVid();
        if (!ValidationUtils.isValidVid(targetVid)) {
            return null;
        }
        Job job = context.getJob();
        // The inventory reads and the savepoint lookup run inside the closure passed to
        // readAndReturn, and the closure's result is returned as is.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Object target = InventoryUtils.get(gr, targetVid);
                if (!(target instanceof BackupObject bo)) {
                    return null;
                }
                // The record always refers to the target's last savepoint as getLastSavepoint
                // returns it.
                Savepoint savepoint = bo.getLastSavepoint();
                if (savepoint == null) {
                    return null;
                }
                // The side output is written only on this path, so it is filled whenever a record
                // is returned.
                pointAndVmName[0] = savepoint.getUuid();
                pointAndVmName[1] = bo.getName();
                // The unchecked cast lets the generic closure return the request to this method's
                // caller. With no repository, the repository uuid is null.
                return (T) new CreateSavepointRequest()
                        .setJobId(job.getId())
                        .setJobName(job.getName())
                        .setIndexUuid(state.getIndexUuid())
                        .setBackupObjectUuid(bo.getUuid())
                        .setBackupRepositoryUuid(bo.getRepository() == null ? null : bo.getRepository().getUuid())
                        .setSavepointId(savepoint.getId())
                        .setSavepointCreated(savepoint.getCreated())
                        .setFileIndexingDiskVolumeInfoDtos(state.getDiskVolumeInfo());
            }
        });
    }

    /**
     * Has the guest's volumes indexed (the guest reached by its address through the transporter),
     * writes each volume's report to its CSV file and moves them with the index metadata into the
     * backup's index archive.
     *
     * @return the archive's size
     */
    private long writeIndex(JobObjectRunContext context, CreateSavepointRequest index, String savepointUuid, String vmName) throws Exception {
        // Each call opens its own writer session, and the CSV files and archive of this index are
        // made through it.
        FileSystemIndexWriterSession session = fileIndexingService.createWriterSession();
        List<FileIndexingVolumeIndex> volumes = index.getFileIndexingDiskVolumeInfoDtos().stream().map(FileIndexingVolumeIndex::new).toList();
        // One empty CSV file per volume, requested in the order of the volume uuids.
        List<File> csvFiles = session.createEmptyFiles(index.getIndexUuid(), volumes.stream().map(FileIndexingVolumeIndex::getUuid).toList());
        Map<String, File> csvByVolume = new HashMap<>();
        // Pairs volumes with files by position, which relies on the files coming back in the order
        // of the uuids; for example, volumes [A, B] with files [fA, fB] map A to fA and B to fB.
        for (int i = 0; i < volumes.size(); i++) {
            csvByVolume.put(volumes.get(i).getUuid(), csvFiles.get(i));
        }
        try {
            // The source is cast to VirtualMachine; a source of another kind throws
            // ClassCastException, which run reports and turns into a skip.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, gr.reattach(context.getSourceObject()).getSourceVid());
            String address = vm.getIpAddresses() == null || vm.getIpAddresses().isEmpty() ? vm.getName() : vm.getIpAddresses().get(0);
            // The indexing tasks come from the volumes, and the job's stop listener goes with
            // them.
            transporterDiscoveryService.executeFileIndexingCommand(new ExecuteFileIndexingCommandRequest()
                    .setTransporterHostInfo(new TransporterHostInfo(address, null))
                    .setFileIndexingTasks(volumes.stream().map(FileIndexingVolumeIndex::createFileIndexingTask).toList())
                    .setListener((task, objects, progress) -> {
                        // Each reported batch is appended to the CSV file of the task's volume,
                        // found through csvByVolume, and the listener then returns true.
                        try {
                            session.write(csvByVolume.get(task.getVolumeUuid()), objects);
                            return true;
                        } catch (IOException e) {
                            // A write failure is propagated as an UncheckedIOException.
                            throw new UncheckedIOException(e);
                        }
                    })
                    .setStopListener(getStopListener()));
            // Copies the list so that adding the metadata file leaves csvFiles, which the finally
            // block deletes, unchanged.
            List<File> files = new ArrayList<>(csvFiles);
            // The metadata file ties the index uuid to the recovery point uuid, the job id and
            // name, and the VM name.
            files.add(fileIndexingService.createFileIndexingMetadataFile(index.getIndexUuid(), savepointUuid, index.getJobId(), index.getJobName(), vmName));
            // Moves the CSV files and the metadata file into the backup's index archive and
            // returns the size that writeIndex reports to run.
            return session.moveFileIndexingDataToArchive(new FileIndexingArchiveDataRequest()
                    .setFileIndexingFolder(fileIndexingService.getFileIndexingFolder()).setBackupRepositoryUuid(index.getBackupRepositoryUuid())
                    .setBackupObjectUuid(index.getBackupObjectUuid()).setIndexUuid(index.getIndexUuid()).setFiles(files));
        } finally {
            // The temporary CSV files are deleted whether or not the archive was written.
            session.deleteFileIndexingTempFiles(index.getIndexUuid(), csvFiles);
        }
    }

    /**
     * Removes the indexing scripts from the guest; it does nothing unless the source is a VM, a
     * credential resolves and a script runner is available.
     */
    private void cleanupGuest(JobObjectRunContext context) {
        try {
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            // Uses the same credential choice as the start step: the indexing credential when its
            // vid is valid, else the guest credential.
            Object credential = ValidationUtils.isValidVid(getCredentialVid(sourceObject)) ? InventoryUtils.get(gr, getCredentialVid(sourceObject)) : null;
            ScriptExecution scriptExecution = getScriptExecution(context);
            if (source instanceof VirtualMachine vm && credential != null && scriptExecution != null) {
                // The script runner is initialised for this VM before the cleanup request uses it.
                scriptExecution.init(vm, context);
                collectService.cleanup(CleanupRequest.builder().vm(vm).credential((Identifiable) credential)
                        .stopListener(getStopListener()).scriptExecution(scriptExecution).build());
            }
        } catch (Throwable t) {
            // Errors are only reported, so a cleanup failure cannot change the response of run.
            alerter.error(t);
        }
    }
}
