package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.BackupCopyDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data copy of a backup copy job to tape: the source savepoints no cartridge holds yet are copied, oldest first, each
 * under a shared lock, onto a cartridge of the job's media pool or tape device, which is loaded into a drive and locked
 * exclusively; each copy is recorded as the savepoint's part on the cartridge.
 */
@Component(BackupCopyToTapeDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupCopyToTapeDataCopy extends BackupCopyDataCopy {

    public static final String BEAN_NAME = "BackupCopyToTapeDataCopy";

    @Autowired
    private RecoveryTapeBackupToRepositoryJobService tapeResources;

    @Autowired
    private BackupObjectService backupObjectService;

    @Override
    protected void assertSupportedJob(Job job) throws JobRunnerException {
        if (!job.isBackupCopyToTape()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    @Override
    public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject, boolean isIncrementalWithFullBackups,
            boolean fullBackup, JobObjectRunContext jobObjectRunContext, RunJobObjectActionRequest request) throws Exception {
        Pair<List<Savepoint>, List<Savepoint>> affected = super.collectAffectedSavepoints(jobObject, isIncrementalWithFullBackups, fullBackup,
                jobObjectRunContext, request);
        affected.getOne().removeIf(sp -> tapeCartridgeService.getFirstCartridgeBySavepoint(sp) != null);
        return affected;
    }

    /**
     * The cartridge the job writes to: the one the run took, else the first of the job's media pool or tape device
     * that is not offline (and empty, when the job starts a new tape on every run, or on a run of full backups only),
     * the one holding the object's newest savepoint on tape (which the previous run wrote to) first.
     */
    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        TapeCartridgeExecutionOrderState state = getTapeJobState(jobObjectRunContext);
        if (state.getTapeCartridge() == null) {
            Object target = InventoryUtils.getExisting(gr, jobObjectRunContext.getSourceObject().getTargetStorageVid());
            List<TapeCartridge> cartridges = target instanceof TapeMediaPool pool
                    ? gr.getMultipleByAttribute(TapeCartridge.class, null, TapeCartridge.MEDIA_POOL_FIELD, pool)
                    : tapeCartridgeService.getByDevice((TapeDevice) target);
            JobOptions.TAPE_APPENDING appending = jobObjectRunContext.getJob().getJobOptions().getTapeAppending();
            boolean newTape = appending == JobOptions.TAPE_APPENDING.ALWAYS_START_WITH_NEW_TAPE
                    || appending == JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE && state.isAllFullBackup();
            Long previous = backupObjectService.getSavepoints(InventoryUtils.getExisting(gr, jobObjectRunContext.getSourceObject().getSourceVid()))
                    .stream().map(tapeCartridgeService::getFirstCartridgeBySavepoint).filter(Objects::nonNull).map(TapeCartridge::getId).reduce((a, b) -> b).orElse(null);
            state.setTapeCartridge(cartridges.stream().sorted(Comparator.comparing((TapeCartridge c) -> !c.getId().equals(previous)))
                    .filter(c -> c.getStatus() != TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE
                    && (!newTape || c.getContents() == TapeCartridge.TAPE_CARTRIDGE_CONTENTS.EMPTY)).findFirst()
                    .orElseThrow(() -> new JobRunnerException(Lang.get("services.tape.jo.recovery.from.tape.cannot.find"))));
        }
        return gr.reattach(state.getTapeCartridge());
    }

    /**
     * Before a savepoint: the copy runs on the transporters of the source repository and of the tape device, and the
     * cartridge is locked exclusively and in a drive.
     */
    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint sourceSavepoint) throws Throwable {
        JobObjectRunContext context = request.getContext();
        TapeCartridge cartridge = (TapeCartridge) getTargetStorage(context);
        if (context.getActionState(SelectAndLockTransportersResponse.class) == null) {
            BackupRepository repository = (BackupRepository) getSourceStorage(context);
            TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
            if (repository.getTransporterHost() == null || device == null || device.getAssignedTransporter() == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            TransporterHost source = gr.reattach(repository.getTransporterHost());
            TransporterHost target = gr.reattach(device.getAssignedTransporter());
            context.addActionState(SelectAndLockTransportersResponse.success(source, target, null, null, null));
            request.getJobObjectRunListener().reportUsedTransporters(source, target);
        }
        return tapeResources.doSelect(request);
    }

    /**
     * A finished (or stopped) copy records the savepoints the plugin wrote as parts on the cartridge.
     */
    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse,
            Savepoint savepoint, JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier, DateTime copyDate,
            boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable {
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        if ((response.isOk() || response.isStopped())
                && runDataCopyResponse.getLastPluginJobState() instanceof BackupFinishedJobStateInfo finished && finished.getBackupObject() != null) {
            tapeCartridgeService.updateOnScanFinished((TapeCartridge) getTargetStorage(jobObjectRunContext), null,
                    List.of(finished.getBackupObject()), true);
        }
        return response;
    }
}
