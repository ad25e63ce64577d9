package com.company.product.services.job.run.processing.service.tape;

import com.company.product.api.plugin.features.job.model.Job.JobState;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.TapeBackupService;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDrivePluginService;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * What the recoveries from tape (to a repository or to a VM) share: getting the cartridge that
 * holds a savepoint ready for reading (the cartridge locked, loaded in a drive of its library and
 * the drive locked), the transporters selected and locked, moving on to the cartridge a savepoint
 * continues on, the tape read activity of each cartridge, and releasing what was prepared. The
 * resources live in the job's TapeCartridgeExecutionOrderState, the cartridge and savepoint being
 * read in the job object's RecoveryBackupFromTapeJobObjectState.
 */
public abstract class AbstractRecoveryTapeBackupJobService {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected TapeBackupService tapeBackupService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    @Autowired
    protected TapeLibraryService tapeLibraryService;

    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;

    @Autowired
    protected TapeLibraryPluginService tapeLibraryPluginService;

    @Autowired
    protected TapeDrivePluginService tapeDrivePluginService;

    @Autowired
    protected LockService lockService;

    protected TapeCartridgeExecutionOrderState getTapeState(RunJobObjectActionRequest request) {
        return request.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
    }

    // ------------------------------------------------------------------------------------------
    // resources

    /**
     * Gets the cartridge of the job's tape state ready for reading, unless everything is prepared
     * already: the cartridge locked, in a drive (a library loads it from its slot into a free
     * drive), the drive locked, and the transporters selected (for each job object).
     */
    public RunJobObjectActionResponse doSelect(RunJobObjectActionRequest request) {
        TapeCartridgeExecutionOrderState state = getTapeState(request);
        Job job = request.getContext().getJob();
        try {
            if (state.isHasAllResourcesForJob() && request.getContext().hasActionState(SelectAndLockTransportersResponse.class)) {
                return RunJobObjectActionResponse.succeeded();
            }
            TapeCartridge cartridge = state.getTapeCartridge() == null ? null : gr.reattach(state.getTapeCartridge());
            if (cartridge == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cannot.find")).setCanRetry(false);
            }
            TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
            if (device == null || cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE) {
                alerter.l7warn(Options.prefixedBy(job, cartridge), "services.tape.jo.recovery.from.tape.next.tape.waiting",
                        CommonUtils.getNoneOnEmptyName(cartridge));
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cartridge.lost.reason")).setCanRetry(true);
            }
            LockOwner owner = LockOwner.create(job);
            LockingConstants.LOCK_REASON reason = tapeService.getLockReason(job);
            if (state.getLockResult(cartridge) == null) {
                state.setLocks(tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(cartridge, owner, reason, false));
            }
            if (!prepareDrive(request, job, device, cartridge, owner, reason, state)) {
                return RunJobObjectActionResponse.stopped();
            }
            state.setDeviceVid(InventoryTypeService.toVid(device));

            // a backup copy to tape runs on the transporters it chose (of the repository and of the tape device)
            RunJobObjectActionResponse response = job.isBackupCopyToTape() && request.getContext().hasActionState(SelectAndLockTransportersResponse.class)
                    ? RunJobObjectActionResponse.succeeded() : selectAndLockTransporters(request);
            if (response.isOk()) {
                state.setHasAllResourcesForJob(true);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * A stand-alone drive reads the cartridge it holds. In a library the drive holding the
     * cartridge is locked; a cartridge in a slot is loaded into the first free drive, which is
     * locked (waiting for one) with the slot.
     *
     * @return false when stopped while waiting for a drive
     */
    private boolean prepareDrive(RunJobObjectActionRequest request, Job job, TapeDevice device, TapeCartridge cartridge,
            LockOwner owner, LockingConstants.LOCK_REASON reason, TapeCartridgeExecutionOrderState state) throws Exception {
        if (!tapeService.isLibrary(device)) {
            state.setDriveVid(InventoryTypeService.toVid(device));
            return true;
        }
        TapeLibrary library = (TapeLibrary) device;
        TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
        if (drive != null) {
            if (state.getLockResult(drive) == null) {
                state.setLocks(assertGranted(tapeLibraryOperationService.lockExclusiveContainer(drive, owner, reason)));
            }
        } else {
            // a drive the job holds already (its cartridge left it) takes the cartridge, else the first free one
            drive = state.getDriveVid() == null ? null : InventoryUtils.get(gr, state.getDriveVid());
            if (drive == null || state.getLockResult(drive) == null) {
                StopListener stopListener = request.getJobObjectRunListener().getProgressListener();
                LockContainer driveLock = tapeLibraryOperationService.lockExclusiveFirstEmptyDrive(library, owner, reason, false, true, stopListener);
                if (driveLock == null) {
                    return false;
                }
                state.setLocks(assertGranted(driveLock));
                LockResult lockedDrive = driveLock.getLocks().get(0);
                drive = gr.get(TapeLibraryDrive.class, lockedDrive.getId());
            }
            TapeLibrarySlot slot = tapeLibraryService.getSlotByInsertedCartridge(cartridge);
            // the slot is held for the load only: the cartridge goes back into it when the job is done with it
            LockContainer slotLock = slot == null ? null : assertGranted(tapeLibraryOperationService.lockExclusiveContainer(slot, owner, reason));
            try {
                tapeLibraryService.load(LoadTapeCartridgeRequest.createRequestForJob(job, cartridge, drive.getIndex()));
            } finally {
                lockService.unlock(slotLock);
            }
        }
        state.setDriveVid(InventoryTypeService.toVid(drive));
        return true;
    }

    private LockContainer assertGranted(LockContainer locks) throws Exception {
        if (locks == null || !locks.granted()) {
            lockService.unlock(locks);
            throw new Exception("tape resource is locked" + (locks == null ? "" : ": " + locks.getFirstBlockingLockInfo()));
        }
        return locks;
    }

    /**
     * Registers the job run with the transporters (once) and selects the transporters that read
     * the cartridge and write the data: the source is the transporter of the tape device.
     */
    protected RunJobObjectActionResponse selectAndLockTransporters(RunJobObjectActionRequest request) {
        JobRunContext jobRunContext = request.getParentContext();
        JobObjectRunContext context = request.getContext();
        Job job = jobRunContext.getJob();
        SourceObject sourceObject = context.getSourceObject();
        TapeCartridgeExecutionOrderState tapeJobState = getTapeState(request);
        try {
            TapeCartridge cartridge = gr.reattach(tapeJobState.getTapeCartridge());
            TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
            // each selection (of each job object) assigns a load request of its own, which its release removes
            List<RequestDescription> descriptions = new ArrayList<>();
            descriptions.add(new RequestDescription(sourceObject.getName(), sourceObject.getId()).setVid(InventoryTypeService.toVid(sourceObject)));
            RegisterJobRunResponse registered = transporterService.registerJobRun(new RegisterJobRunRequest(job, descriptions));
            LoadResult loadResult = registered.getList().get(0);
            tapeJobState.setLoadResult(loadResult);
            SelectAndLockTransportersResponse selected = selectionService(job.getHvType()).selectAndLockTransporters(
                    new SelectAndLockTransportersRequest()
                            .setSrcInfo(context.getSrcInfo())
                            .setSourceObject(sourceObject)
                            .setSourceObjects(CollectionUtils.arl(sourceObject))
                            .setHvType(job.getHvType())
                            .setLockSourceTransporter(false)
                            .setLockTargetTransporter(false)
                            .setDiskCount(1)
                            .setTransporterDetectionResponse(jobRunContext.getActionState(TransporterDetectionResponse.class))
                            .setTransporterLoadResult(loadResult)
                            .setJob(job)
                            .setJobType(job.getType())
                            .setActivity(EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO)
                            .setTargetStorageVid(sourceObject.getTargetStorageVid())
                            .setSourceCartridge(cartridge)
                            .setSourceCartridgeTransporter(device == null ? null : device.getAssignedTransporter())
                            .setStopListener(request.getJobObjectRunListener().getProgressListener()));
            if (selected.isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }
            if (selected.isFailed()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", selected.getResult());
                return RunJobObjectActionResponse.failed().setCanRetry(selected.isCanRetry())
                        .setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            context.addActionState(selected);
            context.addActionState(new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.SATISFIED,
                    selected.getAllocatedLoad(), loadResult.getRequestId()));
            request.getJobObjectRunListener().reportUsedTransporters(selected.getSourceTransporter(), selected.getTargetTransporter());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * For a recovery to a VM: makes the cartridge holding the savepoint (the first of its parts,
     * or the one being read when the savepoint goes on over several cartridges) the one the job
     * reads, leaving the previous cartridge, and prepares the resources for it.
     */
    public RunJobObjectActionResponse selectAndLockJobResources(RunJobObjectActionRequest request, Savepoint savepoint) {
        try {
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            TapeCartridge current = recoveryState.getCurrentCartridge();
            TapeCartridge needed;
            if (current != null && savepoint.equals(recoveryState.getCurrentSavepoint()) && cartridgesOf(savepoint).contains(current)) {
                needed = current;
            } else {
                needed = tapeCartridgeService.getFirstCartridgeBySavepoint(savepoint);
            }
            if (needed == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cannot.find")).setCanRetry(false);
            }
            recoveryState.setCurrentSavepoint(savepoint);
            if (current != null && !current.equals(needed)) {
                alerter.l7info(Options.prefixedBy(request.getContext().getSourceObject(), savepoint, needed),
                        "services.tape.job.next.source.cartridge.request", needed.getName());
                leaveCartridge(request, current);
            }
            useCartridge(request, recoveryState, needed);
            return doSelect(request);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The savepoint being read goes on on the next cartridge: the current one is left and the
     * next is prepared.
     */
    public RunJobObjectActionResponse selectNextCartridge(RunJobObjectActionRequest request) {
        try {
            RecoveryBackupFromTapeJobObjectState recoveryState = request.getContext().getActionState(RecoveryBackupFromTapeJobObjectState.class);
            TapeCartridge current = recoveryState.getCurrentCartridge();
            TapeCartridge next = current == null ? null : tapeCartridgeService.getNextCartridge(current);
            alerter.l7info(Options.prefixedBy(request.getContext().getSourceObject()), "services.tape.job.next.source.cartridge.request",
                    CommonUtils.getNoneOnEmptyName(next));
            if (next == null) {
                return RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cannot.find")).setCanRetry(false);
            }
            leaveCartridge(request, current);
            useCartridge(request, recoveryState, next);
            return doSelect(request);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    private void useCartridge(RunJobObjectActionRequest request, RecoveryBackupFromTapeJobObjectState recoveryState, TapeCartridge cartridge)
            throws Exception {
        TapeCartridgeExecutionOrderState state = getTapeState(request);
        TapeCartridge used = state.getTapeCartridge();
        if (used == null || !used.equals(cartridge)) {
            state.setTapeCartridge(cartridge);
            state.setHasAllResourcesForJob(false);
        }
        recoveryState.setCurrentCartridge(cartridge);
        recoveryState.setOwnsTapeResources(true);
        TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
        recoveryState.setCurrentCartridgeTransporter(device == null ? null : device.getAssignedTransporter());
    }

    /**
     * Ejects the cartridge the job is done with (when it is online), releases its lock and the
     * resources prepared for it.
     */
    private void leaveCartridge(RunJobObjectActionRequest request, TapeCartridge cartridge) {
        TapeCartridgeExecutionOrderState state = getTapeState(request);
        try {
            TapeCartridge local = gr.reattach(cartridge);
            if (local != null && local.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE) {
                TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(local);
                if (device != null) {
                    tapeService.getTapeDeviceJobServiceIntegration(device).ejectCartridge(request.getContext().getJob(), local);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        lockService.unlock(state.getLockResult(cartridge));
        resetPreparedResources(request);
    }

    /**
     * Releases the transporters selected for the cartridge and the load registered for them; the
     * next selection prepares them again.
     */
    public void resetPreparedResources(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        TapeCartridgeExecutionOrderState state = getTapeState(request);
        SelectAndLockTransportersResponse selected = context.getActionState(SelectAndLockTransportersResponse.class);
        if (selected != null) {
            try {
                selectionService(context.getJob().getHvType()).unlockTransporters(new UnlockTransportersRequest()
                        .setTransporterLockResponse(selected)
                        .setTransporterLoadResult(state == null ? null : state.getLoadResult()));
            } catch (Throwable t) {
                alerter.error(t);
            }
            context.removeActionState(SelectAndLockTransportersResponse.class);
            context.removeActionState(AssignTransporterLoadResponse.class);
        } else {
            removeTransporterLoad(request);
        }
        if (state != null) {
            state.setLoadResult(null);
            state.setHasAllResourcesForJob(false);
        }
    }

    /**
     * Removes the transporter load the job run registered for the cartridge.
     */
    public void removeTransporterLoad(RunJobObjectActionRequest request) {
        TapeCartridgeExecutionOrderState state = getTapeState(request);
        LoadResult loadResult = state == null ? null : state.getLoadResult();
        if (loadResult == null) {
            return;
        }
        try {
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResult.getRequestId()));
        } catch (Throwable t) {
            alerter.error(t);
        }
        state.setLoadResult(null);
    }

    // ------------------------------------------------------------------------------------------
    // savepoint parts

    /**
     * Whether the cartridge holds the last part of the savepoint (a savepoint may go on over
     * several cartridges).
     */
    public boolean isLastSavepointPart(Savepoint savepoint, TapeCartridge cartridge) {
        List<TapeCartridge> cartridges = cartridgesOf(savepoint);
        return cartridges.isEmpty() || cartridges.get(cartridges.size() - 1).equals(cartridge);
    }

    private List<TapeCartridge> cartridgesOf(Savepoint savepoint) {
        List<TapeCartridge> result = new ArrayList<>();
        try {
            gr.read(() -> {
                Savepoint local = gr.reattach(savepoint);
                LinkedList<TapeBackup> parts = local == null ? null : local.getLinkedTapeBackups();
                if (parts != null) {
                    for (TapeBackup part : parts) {
                        result.add(part.getTapeCartridge());
                    }
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // tape read activity

    /**
     * Opens the read activity of the cartridge (once per cartridge operation) and marks the
     * cartridge as being read.
     */
    public void startReadingCartridgeActivity(TapeCartridgeExecutionOrderState tapeJobState, TapeCartridge cartridge,
            AbstractRequest.INITIATOR initiator, BasicAccountInfo initiatorUser) throws Throwable {
        TapeDeviceJobServiceIntegration integration = getIntegration(cartridge);
        tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);
        if (tapeJobState.getTapeCartridgeOperationUuid() == null) {
            tapeJobState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());
            integration.generateActivity(cartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ,
                    AbstractTapeJobEvent.TYPE.STARTED, null, null, initiator, initiatorUser);
        }
    }

    /**
     * Closes the read activity of the cartridge after a read that succeeded or was stopped.
     */
    public void finishReadingCartridge(TapeCartridgeExecutionOrderState tapeJobState, TapeCartridge cartridge, String reason,
            AbstractRequest.INITIATOR initiator, BasicAccountInfo initiatorUser) throws Throwable {
        finishActivity(tapeJobState, cartridge, AbstractTapeJobEvent.TYPE.OK, reason, null, initiator, initiatorUser);
    }

    /**
     * Closes the read activity of the cartridge after a failed read; a plugin job that still
     * reported success counts as read. Without a reason the last alarm of the job tells why.
     */
    public void finishReadingFailedCartridgeActivity(Job job, SourceObject sourceObject, FinishedJobStateInfo jobStateInfo,
            TapeCartridgeExecutionOrderState tapeJobState, TapeCartridge cartridge, String reason,
            AbstractRequest.INITIATOR initiator, BasicAccountInfo initiatorUser) throws Throwable {
        boolean succeeded = jobStateInfo != null && jobStateInfo.getState() == JobState.SUCCEEDED;
        Event lastAlarm = reason == null ? getLatestAlarm(job, sourceObject, cartridge) : null;
        finishActivity(tapeJobState, cartridge, succeeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED,
                reason, lastAlarm, initiator, initiatorUser);
    }

    private void finishActivity(TapeCartridgeExecutionOrderState tapeJobState, TapeCartridge cartridge, AbstractTapeJobEvent.TYPE type,
            String reason, Event lastAlarm, AbstractRequest.INITIATOR initiator, BasicAccountInfo initiatorUser) throws Throwable {
        try {
            tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            if (tapeJobState.getTapeCartridgeOperationUuid() != null) {
                getIntegration(cartridge).generateActivity(cartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ,
                        type, type == AbstractTapeJobEvent.TYPE.FAILED ? reason : null, lastAlarm, initiator, initiatorUser);
            }
        } finally {
            tapeJobState.setTapeCartridgeOperationUuid(null);
        }
    }

    private TapeDeviceJobServiceIntegration getIntegration(TapeCartridge cartridge) throws Exception {
        return tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge));
    }

    /**
     * The newest alarm raised for the job, which tells why a read failed when the plugin gave no
     * reason; null when there is none.
     */
    public Event getLatestAlarm(Job job, SourceObject sourceObject, TapeCartridge cartridge) {
        try {
            return gr.getSingleByAttribute(Event.class, Restriction.desc("id").max(1),
                    "jobId", job.getId(), "type", PlatformEventConstants.TYPE.ALARM);
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }

    /**
     * The text of the reason a plugin call gave for its failure; null when it gave none.
     */
    public String convertToReasonText(ExtendedCallResult.REASON reason) {
        if (reason == null || reason == ExtendedCallResult.REASON.NONE) {
            return null;
        }
        return switch (reason) {
            case GENERIC_TRANSPORTER_ERROR -> "transporter error";
            case HYPERVISOR_DIFFERENTIAL_ERROR -> "hypervisor differential (changed block) error";
            case INCOMPLETE_BACKUP_WITH_FULL -> "the backup continues on another cartridge";
            default -> reason.name();
        };
    }

    // ------------------------------------------------------------------------------------------
    // plugin

    /**
     * The cartridge as the plugin reads it: in a drive of its library or in its stand-alone
     * drive, with the transporter of the device and its block size.
     */
    public PluginBackupDataStorage getPluginBackupDataStorage(TapeCartridge tapeCartridge) throws Exception {
        TapeCartridge cartridge = gr.reattach(tapeCartridge);
        TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
        if (device == null) {
            throw new IllegalStateException(Lang.get("services.tape.jo.recovery.from.tape.cartridge.lost.reason"));
        }
        PluginTapeBackupLocation location;
        if (tapeService.isLibrary(device)) {
            TapeLibrary library = (TapeLibrary) device;
            TapeLibraryDrive drive = tapeLibraryService.getDriveByInsertedCartridge(cartridge);
            location = new PluginTapeLibraryBackupLocation()
                    .setLibrary(new PluginTapeLibraryIdentifier(library.getUuid(), library.getPath(),
                            tapeLibraryService.getDrivePathsForPluginService(library)))
                    .setDrive(drive == null ? null : tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));
        } else {
            TapeDrive drive = (TapeDrive) device;
            location = new PluginTapeStandaloneDriveBackupLocation()
                    .setDrive(new PluginTapeDriveIdentifier(drive.getUuid(), drive.getPath(), null));
        }
        TransporterHost transporter = device.getAssignedTransporter();
        location.setCartridge(tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge))
                .setHostInfo(transporter == null ? null : PluginDtoHelperService.toPluginType(gr, transporter))
                .setBlockSize((long) device.getBlockSize());
        return location;
    }

    /**
     * The identifier under which the cartridge in its drive holds the backup, as a scan of it reads it: that of the
     * backup on it holding the savepoint (any savepoint of the backup when none is named), else the backup's own. A copy
     * to tape files its points under the target backup it is handed, or under a new one that it reports back.
     */
    public String getTapeBackupIdentifier(TapeCartridge tapeCartridge, BackupObject backupObject, Savepoint savepoint) throws Exception {
        TapeCartridge cartridge = gr.reattach(tapeCartridge);
        TapeDevice device = tapeService.getTapeDeviceByAssignedCartridge(cartridge);
        List<AbstractPluginBackupObject> onTape = tapeService.isLibrary(device)
                ? tapeLibraryPluginService.getPluginTapeLibraryService(device.getId()).scanCartridge(new ScanCartridgeRequest(cartridge.getUuid(),
                        tapeLibraryPluginService.getPluginTapeDriveIdentifier(tapeLibraryService.getDriveByInsertedCartridge(cartridge)))).getBackupObjects()
                : tapeDrivePluginService.getPluginTapeDriveService(device.getId()).scanCartridge(
                        new com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest(cartridge.getUuid())).getBackupObjects();
        Set<String> savepoints = savepoint != null ? Set.of(savepoint.getUuid()) : gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.reattach(backupObject).getSavepoints().stream().map(Savepoint::getUuid).collect(Collectors.toSet());
            }
        });
        for (AbstractPluginBackupObject pbo : onTape) {
            if (pbo.getSavepoints() != null && pbo.getSavepoints().stream().anyMatch(psp -> savepoints.contains(psp.getUuid()))) {
                return pbo.getUuid();
            }
        }
        return backupObject.getUuid();
    }

    /**
     * Integrations are keyed by hypervisor type.
     */
    protected AbstractTransporterSelectionService selectionService(CommonConstants.HvType hvType) {
        return (AbstractTransporterSelectionService) integrationLocatorService.getIntegrations(TransporterSelectionService.class).get(hvType);
    }
}
