package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex125;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectFixedTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.DetectTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the transporter selection of a hypervisor. A job object gets a source transporter (reads
 * the source) and a target transporter (writes the target). A side is fixed when the user mapped a
 * transporter or a transporter is installed on the source/target item; otherwise the cheapest
 * available data path among the accessible transporters is chosen: the same transporter on both
 * sides costs least, a transporter installed on the source or target host is preferred. The chosen
 * transporters then get the job object's load (one unit per disk) and, when asked, a lock.
 * Subclasses tell where the hosts and location objects of the source and target are.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    /** seconds a load request waits for free transporter slots before it is repeated */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;

    private static final LockOwner LOCK_OWNER = LockOwner.create("Job run - transporter selection");

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    protected LockService lockService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    // ------------------------------------------------------------------ hooks of the hypervisor

    /** parents (cluster, datacenter...) of a host, nearest first */
    protected abstract Identifiable[] getHostParents(VirtualHost host) throws TransporterSelectionException;

    /** the transporter through which the host is reached, or null for a direct connection */
    protected abstract TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException;

    protected abstract VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException;

    protected abstract VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException;

    /** the location objects (hosts, datastores...) the source object is read from */
    protected abstract Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException;

    /** the location objects the target is written to */
    protected abstract Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException;

    /** a transporter that must process the source item (e.g. installed on it), or null */
    protected TransporterHost getFixedTransporterForSourceItem(Identifiable sourceItem) throws Exception {
        if (sourceItem instanceof VirtualMachine vm) {
            TransporterHost onVm = getFixedTransporterOnVm(vm);
            if (onVm != null) {
                return onVm;
            }
        }
        VirtualHost host = getSourceHost(sourceItem);
        return host == null ? null : getFixedTransporterOnHost(host);
    }

    protected TransporterHost getFixedTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
        return null;
    }

    /** whether the source item is reached through a proxy transporter installed for it */
    protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
        return false;
    }

    protected TransporterHost getFixedProxyTransporterOnVm(VirtualMachine virtualMachine) throws Exception {
        return null;
    }

    protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
        return null;
    }

    // ------------------------------------------------------------------ public API

    /**
     * Checks before the job objects run that the job has at least one usable transporter.
     */
    @Override
    public TransporterDetectionResponse detectTransporters(DetectTransportersRequest request) {
        if (request.getStopListener() != null && request.getStopListener().isStopped()) {
            return TransporterDetectionResponse.stopped();
        }
        List<TransporterHost> available = new ArrayList<>();
        List<TransporterDetectionResponse.Verdict> verdicts = new ArrayList<>();
        try {
            for (TransporterHost th : getCandidateTransporters(request.getHvType())) {
                if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                    return TransporterDetectionResponse.stopped();
                }
                if (!th.isAccessible()) {
                    verdicts.add(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.NOT_ACCESSIBLE));
                } else if (!isTransporterAlive(th, null)) {
                    verdicts.add(TransporterDetectionResponse.Verdict.sourceTransporterNotAvailable(th, TransporterDetectionResponse.REASON.CANNOT_PING));
                } else {
                    available.add(th);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return TransporterDetectionResponse.detected(available, verdicts);
    }

    /**
     * Fixed transporters are used where there are any; the other sides are chosen by data path
     * cost. The load of the job object is then assigned to the chosen transporters.
     */
    @Override
    public SelectAndLockTransportersResponse selectAndLockTransporters(SelectAndLockTransportersRequest request) {
        try {
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                return SelectAndLockTransportersResponse.stopped();
            }
            SourceObject sourceObject = gr.reattach(request.getSourceObject());
            Job job = gr.reattach(request.getJob());
            DetectFixedTransportersResponse fixed = detectFixedTransporters(job, request.getSiteRecoveryAction(), request.getJobType(),
                    request.getHvType(), request.getActivity(), sourceObject, request.getTargetStorageVid());
            if (fixed.isFailed()) {
                return SelectAndLockTransportersResponse.fail(true);
            }
            // a recovery from tape reads the cartridge through the transporter of its tape device
            TransporterHost source = request.getSourceCartridgeTransporter() != null ? request.getSourceCartridgeTransporter()
                    : fixed.getsTransporterHost();
            TransporterHost target = fixed.gettTransporterHost();
            if (source == null || target == null) {
                DataPath path = selectDataPath(job, request.getHvType(), sourceObject, source, target);
                if (path == null) {
                    alerter.l7warn(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.no.transporters");
                    return SelectAndLockTransportersResponse.fail(true, "no transporter available");
                }
                source = path.getSource();
                target = path.getTarget();
            }
            return assignTransporterLoad(job, request.getOptions(), sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                    request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), source, target);
        } catch (Throwable t) {
            alerter.error(t);
            return SelectAndLockTransportersResponse.fail(true, Utils.getDescription(t));
        }
    }

    /**
     * Tries the transporters chosen on the previous attempt first; when one of them can no longer
     * be used, the selection starts over.
     */
    @Override
    public SelectAndLockTransportersResponse selectAndLockTransportersAgain(SelectAndLockTransportersAgainRequest request) {
        try {
            TransporterHost source = request.getSourceTransporterId() == null ? null : gr.get(TransporterHost.class, request.getSourceTransporterId());
            TransporterHost target = request.getTargetTransporterId() == null ? null : gr.get(TransporterHost.class, request.getTargetTransporterId());
            if (source != null && target != null && source.isAccessible() && target.isAccessible()
                    && isTransporterAlive(source, null) && isTransporterAlive(target, null)) {
                Job job = gr.reattach(request.getJob());
                SourceObject sourceObject = gr.reattach(request.getSourceObject());
                return assignTransporterLoad(job, request.getOptions(), sourceObject, request.getStopListener(), request.getTransporterLoadResult(),
                        request.isLockSourceTransporter(), request.isLockTargetTransporter(), request.getDiskCount(), source, target);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return selectAndLockTransporters(request);
    }

    /**
     * Releases the locks of a selection and removes the load it took.
     */
    @Override
    public void unlockTransporters(UnlockTransportersRequest request) {
        SelectAndLockTransportersResponse lockResponse = request.getTransporterLockResponse();
        if (lockResponse != null && lockResponse.getLockContainer() != null) {
            try {
                lockService.unlock(lockResponse.getLockContainer());
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        Long requestId = lockResponse != null && lockResponse.getLoadRequestId() != null ? lockResponse.getLoadRequestId()
                : (request.getTransporterLoadResult() == null ? null : request.getTransporterLoadResult().getRequestId());
        if (requestId != null) {
            try {
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(requestId));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Waits until no transporter that could serve the job is still being deployed, checking every
     * few seconds, until stopped.
     */
    @Override
    public void waitForTransporterDeployments(WaitForTransporterDeploymentsRequest request) {
        Job job = request.getJob();
        CommonConstants.HvType hvType = job == null ? null : job.getHvType();
        while (!request.isStopped()) {
            boolean deploying = false;
            try {
                for (TransporterHost th : getCandidateTransporters(hvType)) {
                    if (th.isFromDeployment() && !th.isAccessible()) {
                        deploying = true;
                        break;
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
            if (!deploying) {
                return;
            }
            Utils.sleepPeacefully(5000);
        }
    }

    // ------------------------------------------------------------------ helpers for subclasses

    /**
     * The transporters a job object must use: transporters the user mapped on the job object,
     * transporters installed on the source item, and the transporter of the target storage. A
     * side without such a transporter is left null and not fixed.
     */
    protected DetectFixedTransportersResponse detectFixedTransporters(Job job, @N SiteRecoveryAction siteRecoveryAction, Job.TYPE jobType,
            CommonConstants.HvType hvType, EventConstants.ACTIVITY activity, SourceObject sourceObject, @N String targetStorageVid) {
        try {
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            TransporterHost source = null;
            if (sourceItem instanceof TransporterHost th) {
                source = th;
            } else if (sourceItem != null) {
                source = getFixedTransporterForSourceItem(sourceItem);
            }
            TransporterHost target = null;
            if (targetStorageVid != null) {
                Identifiable targetStorage = InventoryUtils.get(gr, targetStorageVid);
                target = getTransporterOfStorage(targetStorage);
            }
            if (job.getJobOptions() != null && job.getJobOptions().getTransporterType() == JobOptions.TRANSPORTER_TYPE.CUSTOM) {
                // a side without a transporter of its own takes the one the job names
                Identifiable targetItem = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
                if (source == null && sourceItem != null) {
                    source = getManualTransporter(job, siteRecoveryAction, activity, hvType, sourceItem, getSourceHost(sourceItem),
                            getSourceLuObjects(sourceItem), true);
                }
                if (target == null) {
                    target = getManualTransporter(job, siteRecoveryAction, activity, hvType, sourceItem,
                            targetItem == null ? null : getTargetHost(targetItem), getTargetLuObjects(targetItem), false);
                }
            }
            if (source != null && !source.isAccessible()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.accessible",
                        source.getName(), source.isOutdated());
                return DetectFixedTransportersResponse.failed();
            }
            if (target != null && !target.isAccessible()) {
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.accessible",
                        target.getName(), target.isOutdated());
                return DetectFixedTransportersResponse.failed();
            }
            return DetectFixedTransportersResponse.of(source, source != null, target, target != null);
        } catch (Throwable t) {
            alerter.error(t);
            return DetectFixedTransportersResponse.failed();
        }
    }

    /**
     * The transporter a job with manually selected transporters names for a side: the mapping of the
     * first of the side's location objects that has one, else the job's transporter of the side. One
     * that does not answer gives way by the replacement mode of the mapping (else of the side, else
     * of the job): MANUAL to the replacement transporter (joex4 alarm, joex125 event), AUTOMATIC to
     * the automatic selection (null); DISABLED keeps it.
     */
    private TransporterHost getManualTransporter(Job job, @N SiteRecoveryAction siteRecoveryAction, EventConstants.ACTIVITY activity,
            CommonConstants.HvType hvType, @N Identifiable sourceItem, @N VirtualHost host, Identifiable[] luObjects, boolean source)
            throws Exception {
        TransporterHost[] hosts = new TransporterHost[2];
        CommonConstants.REPLACEMENT_TRANSPORTER_MODE[] mode = new CommonConstants.REPLACEMENT_TRANSPORTER_MODE[1];
        gr.read(() -> {
            JobOptions options = gr.reattach(job.getJobOptions());
            TransporterMapping mapping = getCustomTransporterMapping(options, source, luObjects);
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE sideMode = source ? options.getSourceReplacementTransporterMode()
                    : options.getTargetReplacementTransporterMode();
            hosts[0] = mapping != null ? mapping.getTransporterHost()
                    : gr.reattach(source ? options.getSourceTransporterHost() : options.getTargetTransporterHost());
            hosts[1] = mapping != null ? mapping.getReplacementTransporterHost()
                    : gr.reattach(source ? options.getSourceReplacementTransporterHost() : options.getTargetReplacementTransporterHost());
            mode[0] = mapping != null && mapping.getReplacementTransporterMode() != null ? mapping.getReplacementTransporterMode()
                    : sideMode != null ? sideMode : options.getReplacementTransporterMode();
        });
        if (hosts[0] == null || mode[0] == CommonConstants.REPLACEMENT_TRANSPORTER_MODE.DISABLED
                || (hosts[0].isAccessible() && isTransporterAlive(hosts[0], null))) {
            return hosts[0];
        }
        if (mode[0] != CommonConstants.REPLACEMENT_TRANSPORTER_MODE.MANUAL || hosts[1] == null) {
            return null;
        }
        alerter.alarmWarning(EventConstants.SOURCE.JOB,
                new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, hosts[0], hosts[1]));
        if (host != null && sourceItem != null) {
            alerter.eventWarning(EventConstants.SOURCE.JOB_EXECUTION, new EventJoex125(job, siteRecoveryAction, hosts[0], hosts[1],
                    gr.reattach(host), sourceItem, describe(activity, hvType, InventoryTypeService.toVid(sourceItem))));
        }
        return hosts[1];
    }

    /**
     * The mapping of the job that names one of the objects (the first object with a mapping wins),
     * of the source or target kind.
     */
    public TransporterMapping getCustomTransporterMapping(JobOptions jobOptions, boolean source, Identifiable[] luObjects) {
        if (jobOptions == null || jobOptions.getTransporterMapping() == null || luObjects == null) {
            return null;
        }
        TransporterMapping.KIND kind = source ? TransporterMapping.KIND.SOURCE : TransporterMapping.KIND.TARGET;
        for (Identifiable lu : luObjects) {
            String vid = InventoryTypeService.toVid(gr.reattach(lu));
            for (TransporterMapping mapping : jobOptions.getTransporterMapping()) {
                if (mapping.getKind() == kind && vid != null && vid.equals(mapping.getSourceVid())) {
                    return mapping;
                }
            }
        }
        return null;
    }

    /**
     * The transporter assigned to a target storage: the transporter of a backup repository. Other
     * storages (datastores, hosts) have no transporter of their own.
     */
    protected TransporterHost getTransporterOfStorage(@N Identifiable storage) {
        return storage instanceof BackupRepository repository ? repository.getTransporterHost() : null;
    }

    /**
     * Assigns the job object's load (one generic task per disk) to the source and target
     * transporters, waiting for free slots until the stop listener stops, and locks the
     * transporters that are asked for.
     */
    protected SelectAndLockTransportersResponse assignTransporterLoad(Job job, JobOptions options, SourceObject sourceObject, @N StopListener stopListener,
            @N LoadResult loadResult, boolean lockSourceTransporter, boolean lockTargetTransporter, int diskCount,
            @N TransporterHost sTransporterHost, TransporterHost tTransporterHost) {
        LockContainer lockContainer = null;
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;
        AssignTransporterLoadResponse loadResponse = null;
        try {
            int load = Math.max(1, diskCount);
            Map<Long, LoadDetailsRequestHolder> requestedLoad = new HashMap<>();
            if (sTransporterHost != null) {
                requestedLoad.put(sTransporterHost.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, load)));
            }
            if (tTransporterHost != null && (sTransporterHost == null || !Objects.equals(sTransporterHost.getId(), tTransporterHost.getId()))) {
                requestedLoad.put(tTransporterHost.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, load)));
            }
            while (true) {
                if (stopListener != null && stopListener.isStopped()) {
                    return SelectAndLockTransportersResponse.stopped();
                }
                AssignTransporterJobLoadRequest loadRequest = new AssignTransporterJobLoadRequest(TRANSPORTER_LOAD_TIMEOUT, stopListener)
                        .setLoadResult(loadResult)
                        .setRequestedLoad(requestedLoad)
                        .setRecoveryJob(job.getType() == Job.TYPE.RECOVERY_VMS || job.isRecoveryTapeBackup());
                loadResponse = transporterService.assignTransporterJobLoad(loadRequest);
                if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
                    break;
                }
                alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.load.waiting");
            }
            switch (loadResponse.getResult()) {
                case SATISFIED:
                    break;
                case STOPPED:
                case CANCELLED:
                    return SelectAndLockTransportersResponse.stopped();
                default:
                    return SelectAndLockTransportersResponse.fail(true, String.valueOf(loadResponse.getResult()));
            }
            if (lockSourceTransporter && sTransporterHost != null) {
                sourceLocks = lockTransporter(job, sTransporterHost);
            }
            if (lockTargetTransporter && tTransporterHost != null
                    && (sourceLocks == null || !Objects.equals(sTransporterHost.getId(), tTransporterHost.getId()))) {
                targetLocks = lockTransporter(job, tTransporterHost);
            }
            if ((sourceLocks != null && !sourceLocks.areAllGranted()) || (targetLocks != null && !targetLocks.areAllGranted())) {
                for (LockContainer locks : new LockContainer[]{sourceLocks, targetLocks}) {
                    if (locks != null) {
                        lockService.unlock(locks);
                    }
                }
                transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResponse.getRequestId()));
                return SelectAndLockTransportersResponse.fail(true, "transporter is locked");
            }
            if (sourceLocks != null || targetLocks != null) {
                lockContainer = sourceLocks == null ? targetLocks
                        : (targetLocks == null ? sourceLocks : LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks));
            }
            alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.selected",
                    sTransporterHost == null ? "" : sTransporterHost.getName(), tTransporterHost == null ? "" : tTransporterHost.getName());
            return SelectAndLockTransportersResponse.success(sTransporterHost, tTransporterHost,
                    loadResponse.getAllocatedLoad(), loadResponse.getRequestId(), lockContainer);
        } catch (Throwable t) {
            alerter.error(t);
            if (lockContainer != null) {
                try {
                    lockService.unlock(lockContainer);
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
            } else {
                for (LockContainer locks : new LockContainer[]{sourceLocks, targetLocks}) {
                    if (locks != null) {
                        try {
                            lockService.unlock(locks);
                        } catch (Throwable t2) {
                            alerter.error(t2);
                        }
                    }
                }
            }
            if (loadResponse != null && loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.SATISFIED) {
                try {
                    transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(loadResponse.getRequestId()));
                } catch (Throwable t2) {
                    alerter.error(t2);
                }
            }
            return SelectAndLockTransportersResponse.fail(true, Utils.getDescription(t));
        }
    }

    private LockContainer lockTransporter(Job job, TransporterHost transporterHost) throws Exception {
        return transporterService.lockTransporterForProcessing(new LockTransporterForProcessingRequest(transporterHost, LOCK_OWNER,
                toLockReason(job.getType()), false, true, true));
    }

    private static LockingConstants.LOCK_REASON toLockReason(Job.TYPE jobType) {
        return switch (jobType) {
            case REPLICATION -> LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN;
            case REAL_TIME_REPLICATION -> LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN;
            case BACKUP_COPY -> LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN;
            case RECOVERY_VMS -> LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
            case REPLICA_FAILOVER -> LockingConstants.LOCK_REASON.REPLICA_FAILOVER_JOB_RUN;
            case REAL_TIME_REPLICA_FAILOVER -> LockingConstants.LOCK_REASON.REALTIME_REPLICA_FAILOVER_JOB_RUN;
            case RECOVERY_VMS_FROM_TAPE -> LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE;
            case RECOVERY_BACKUPS_FROM_TAPE -> LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE;
            case REPLICA_FAILBACK -> LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;
            case FLASH_BOOT -> LockingConstants.LOCK_REASON.FLASH_BOOT;
            case SITE_RECOVERY -> LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION;
            default -> LockingConstants.LOCK_REASON.BACKUP_JOB_RUN;
        };
    }

    /**
     * The cheapest data path for the job object, keeping a side that is already fixed.
     */
    protected DataPath selectDataPath(Job job, CommonConstants.HvType hvType, SourceObject sourceObject, @N TransporterHost fixedSource,
            @N TransporterHost fixedTarget) throws Exception {
        Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
        VirtualHost sourceHost = sourceItem == null ? null : getSourceHost(sourceItem);
        Identifiable targetItem = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        VirtualHost targetHost = targetItem == null ? null : getTargetHost(targetItem);
        TransporterHost onSourceHost = sourceHost == null ? null : getFixedTransporterOnHost(sourceHost);
        TransporterHost onTargetHost = targetHost == null ? null : getFixedTransporterOnHost(targetHost);

        // an automatic selection with a transporter pool chooses among the pool's transporters
        TransporterPool pool = job.getJobOptions() != null && job.getJobOptions().getTransporterType() == JobOptions.TRANSPORTER_TYPE.AUTO
                ? gr.reattach(job.getJobOptions().getTransporterPool()) : null;
        List<TransporterHost> candidates = new ArrayList<>();
        for (TransporterHost th : getCandidateTransporters(hvType)) {
            // a transporter without a load factor can take no job load: its assignment would always fail
            if (th.isAccessible() && isTransporterSupportsHvType(th, hvType) && th.getMaxLoad(TransporterHost.LOAD_TYPE.GENERIC_TASK, false) > 0
                    && (pool == null || (th.getTransporterPool() != null && pool.getId().equals(th.getTransporterPool().getId())))
                    && isTransporterAlive(th, null)) {
                candidates.add(th);
            }
        }
        List<TransporterHost> sources = fixedSource != null ? CollectionUtils.arl(fixedSource) : candidates;
        List<TransporterHost> targets = fixedTarget != null ? CollectionUtils.arl(fixedTarget) : candidates;
        List<DataPath> paths = new ArrayList<>();
        for (TransporterHost s : sources) {
            for (TransporterHost t : targets) {
                float cost = Objects.equals(s.getId(), t.getId()) ? 0f : 1f;
                if (onSourceHost != null && !Objects.equals(onSourceHost.getId(), s.getId())) {
                    cost += 0.5f;
                }
                if (onTargetHost != null && !Objects.equals(onTargetHost.getId(), t.getId())) {
                    cost += 0.5f;
                }
                paths.add(new DataPath(s, t, cost));
            }
        }
        if (paths.isEmpty()) {
            return null;
        }
        paths.sort(null);
        alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.path", paths.get(0).toString());
        return paths.get(0);
    }

    /**
     * All transporters that may serve the hypervisor type.
     */
    protected Collection<TransporterHost> getCandidateTransporters(@N CommonConstants.HvType hvType) throws Exception {
        List<TransporterHost> result = new ArrayList<>();
        for (TransporterHost th : transporterService.getAllTransporters()) {
            if (hvType == null || isTransporterSupportsHvType(th, hvType)) {
                result.add(th);
            }
        }
        return result;
    }

    /**
     * Whether the transporter answers a ping; through the proxy transporter when one is given.
     */
    protected boolean isTransporterAlive(TransporterHost transporterHost, @N TransporterHost proxyTransporterHost) {
        try {
            if (isAutoPoweredOff(transporterHost)) {
                return true;
            }
            TransporterHost pinged = proxyTransporterHost != null ? proxyTransporterHost : transporterHost;
            PingTransporterResponse response = transporterService.ping(new PingTransporterRequest().setTransporterHost(pinged));
            return response != null && response.getError() == null;
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Generic transporters serve every hypervisor type; a hypervisor-specific transporter serves
     * the hypervisor type it is named after.
     */
    protected boolean isTransporterSupportsHvType(TransporterHost transporterHost, CommonConstants.HvType hvType) {
        if (hvType == null || transporterHost.getType() == null) {
            return true;
        }
        switch (transporterHost.getType()) {
            case GENERIC:
            case UNIVERSAL:
            case PHYSICAL:
            case VMAGENT:
                return true;
            case VMWARE_IO_FILTER_DAEMON:
                return false;
            default:
                return transporterHost.getType().name().equals(hvType.name());
        }
    }

    /**
     * A transporter that the product powered off on its own is woken up when used, so it counts as
     * available.
     */
    protected boolean isAutoPoweredOff(@N TransporterHost transporterHost) {
        return transporterHost != null && transporterHost.getStateInfo() != null
                && Boolean.TRUE.equals(transporterHost.getStateInfo().getWasAutoPoweredOff());
    }

    /**
     * Whether the expert setting tells to trust manually selected transporters without checking
     * their data paths.
     */
    protected boolean shouldSkipManualTransporterDataPathValidation() {
        try {
            return settingsService.getBooleanValue("system.transporter.skip.manual.data.path.validation", false);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * A transporter reached through a proxy (direct connect) is not checked for host access
     * itself: the proxy carries the traffic.
     */
    protected boolean isSourceAndTargetViaDc(@N TransporterHost sTransporterHost, @N TransporterHost tTransporterHost,
            @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost) {
        return (sTransporterHost != null && proxyTransporterHost != null && !Objects.equals(sTransporterHost.getId(), proxyTransporterHost.getId()))
                || (tTransporterHost != null && proxyTargetTransporterHost != null && !Objects.equals(tTransporterHost.getId(), proxyTargetTransporterHost.getId()));
    }

    protected String[] getHostAddresses(VirtualHost host) {
        return host.getAddresses();
    }

    protected Integer getConnectionPort(VirtualHost host) {
        return host.getConnectionPort();
    }

    /**
     * Whether the manually selected transporter (or its proxy) answers, whether the host is
     * reachable from it (it is when the transporter runs on that host) and whether the peer
     * transporter answers.
     */
    protected ManualTransporterValidationResponse validateManualTransporter(TransporterHost fromTransporter, @N TransporterHost toTransporter,
            @N TransporterHost proxyTransporter, @N VirtualHost host, boolean useRemoteHostnameResolution) {
        boolean fromAvailable = isTransporterAlive(fromTransporter, proxyTransporter);
        boolean hostAccessAvailable = host == null || host.isAccessible();
        boolean toAvailable = toTransporter == null || isTransporterAlive(toTransporter, null);
        return new ManualTransporterValidationResponse(fromAvailable, hostAccessAvailable, toAvailable);
    }

    /**
     * Whether the transporter can read the disks of at least one of the source objects by
     * attaching them to its own VM (hot add), with the relative cost of doing so. The base has no
     * hot add.
     */
    protected Pair<Boolean, Float> canUseHotAddForAtLeastOneSourceObject(TransporterHost transporterHost, @N VirtualHost host,
            List<? extends SourceObject> sourceObjects) {
        return new ImmutablePair<>(false, Float.MAX_VALUE);
    }

    /**
     * Checks manually selected transporters: both must be accessible, answer and support the
     * hypervisor type.
     */
    protected boolean validateManualTransporters(Job job, CommonConstants.HvType hvType, Identifiable sourceObject,
            @N TransporterHost sTransporterHost, @N TransporterHost tTransporterHost,
            @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost,
            @N Identifiable sourceHost, @N Identifiable targetHost,
            SourceObject sourceObjectConfig, boolean useRemoteHostnameResolution) throws Exception {
        for (TransporterHost th : new TransporterHost[]{sTransporterHost, tTransporterHost}) {
            if (th == null) {
                continue;
            }
            if (!th.isAccessible() || !isTransporterAlive(th, null) || !isTransporterSupportsHvType(th, hvType)) {
                return false;
            }
        }
        return true;
    }

    protected JobTypeDescriptor describe(EventConstants.ACTIVITY activity, CommonConstants.HvType hvType, String sourceVid) {
        return eventRenderingService.describe(activity, hvType, sourceVid);
    }
}
