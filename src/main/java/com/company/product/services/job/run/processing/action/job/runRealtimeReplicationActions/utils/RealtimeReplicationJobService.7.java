package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentServiceException;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.SelectAndLockTransportersIoFilterResponse;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr28;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn4;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RealtimeReplicationJobService {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerterTransporter;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private LockService lockService;

    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;

    @Autowired
    private EventService eventService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    @Autowired
    protected ManageTransporterPowerOperation manageTransporterPowerOperation;

    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;

    @Autowired
    private TransporterHostService transporterHostService;

    private static final LockOwner LOCK_OWNER_JOURNALSERVICE_DEPLOY = LockOwner.create(Lang.get("services.transporter.lock.owner.base", Lang.get("services.transporter.journal.service.lock.deployment")));

    public void installNewJournalService(TransporterHost th, CheckJournalStatusResponse checkJournalStatusResponse) throws VmwareTransporterDeploymentServiceException {
        LockResult lock = null;
        boolean isJournalServiceInstalled = false;
        try {
            // Locking with DEPLOY_JOURNAL_SERVICE is what
            // waitForTransporterJournalServiceDeployments polls for, so other jobs wait until this
            // lock is released.
            lock = lockExclusively(th, LOCK_OWNER_JOURNALSERVICE_DEPLOY, LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE);
            // Reload the host only after the lock is held, so the state read below cannot change
            // during the install.
            th = gr.reattach(th);	// reattach the obj after lock

            isJournalServiceInstalled = checkJournalStatusResponse.isExist();
            // The service counts as installed unless it exists but is stopped while a version is
            // already recorded; in that case it is treated as a fresh install. The flag is used
            // for the events and for the restart check below.
            if (isJournalServiceInstalled && th.getRuntimeInfo().getJournalServiceVersion() != null && !checkJournalStatusResponse.isRunning()) {
                isJournalServiceInstalled = false;
            }

            ProgressListener pl = createProgressListenerForInstallJournalService();
            UpgradeVmwareTransporterRequest upgradeRequest = new UpgradeVmwareTransporterRequest().setTransporterHost(th).setProgressListener(pl);
            UpgradeTransporterResponse response = vmwareTransporterDeploymentService.installJournalService(upgradeRequest);
            if (response.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                BasicEvent event = new EventRtrn4(th, isJournalServiceInstalled);
                alerterTransporter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, event);

                PingResponse pingResponse = pingJournalService(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes());
                // Journal service support is forced to true when the ping succeeds; when it fails,
                // the previously stored value is kept.
                th = transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(), pingResponse.isSuccessful() ? true : (th.getRuntimeInfo().isJournalServiceSupport()));
                checkAndSetupJournalScsiControllers(th);

            }
            // Because of the adjustment above, a restart only happens when the service exists, is
            // not running and no version was recorded yet.
            if (isJournalServiceInstalled && !checkJournalStatusResponse.isRunning()) {
                restartJournalService(th);
            }
        } catch (Throwable t) {
            // If locking or reattaching failed, th is still the instance passed in by the caller.
            BasicEvent event = new EventRtr28(th, t, isJournalServiceInstalled);
            alerterTransporter.alarmError(EventConstants.SOURCE.TRANSPORTER, event);

            // Every failure, including errors, is reported and then rethrown as a deployment
            // exception.
            throw new VmwareTransporterDeploymentServiceException(t);

        } finally {
            // The lock is null when lockExclusively failed, because that method has already
            // released its own lock.
            lockService.unlock(lock);
        }
    }

    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }


    public void waitForTransporterJournalServiceDeployments(final WaitForTransporterDeploymentsRequest request) {
        final long checkFrequency = 10000;
        final long waitTimeout = 15*60*1000;
        long slept = 0;
        List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = request.getJob();
                    JobOptions jobOptions = gr.reattach(job.getJobOptions());
                    return (T) gr.reattach(jobOptions.getTransporterMapping());
                }
            });
        } catch (Exception e) {
            // If the mapping cannot be read, the error is logged and the method returns without
            // waiting.
            alerter.error(e);
            return;
        }

        List<Long> transportersThatNeedToWait = new ArrayList<>();
        for (TransporterMapping transporterMapping : transporterMappingList) {
            // Only target-side transporters are waited for; an empty mapping skips the loop
            // entirely.
            if (transporterMapping.isTargetKind()) {
                TransporterHost th = transporterMapping.getTransporterHost();
                transportersThatNeedToWait.add(th.getId());
            }
        }

        // Polls every 10 s for up to 15 min (900000 ms), which is at most 90 polls. A stop request
        // ends the wait early, both before and after each sleep.
        while (!request.isStopped() && !transportersThatNeedToWait.isEmpty() && slept < waitTimeout) {
            try {
                Thread.sleep(checkFrequency);
            } catch (InterruptedException e) {
                alerter.error(e);
            }
            slept += checkFrequency;
            if (request.isStopped())
                break;
            List<TransporterHost> transporterHosts = gr.get(TransporterHost.class, transportersThatNeedToWait);
            // The wait list is rebuilt each round from hosts that still hold an exclusive
            // DEPLOY_JOURNAL_SERVICE lock. A host that drops out once is never checked again, and
            // neither is a host that can no longer be loaded.
            transportersThatNeedToWait.clear();
            for (TransporterHost th : transporterHosts) {
                LockedStatus lockStatus = lockService.getLockedStatus(th);
                if (lockStatus.isExclusive() && lockStatus.getLockReasons() != null && lockStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE)) {
                    transportersThatNeedToWait.add(th.getId());
                }
            }
        }
    }


    public List<TransporterHost> getVmwareIoFilterDaemonTransporters(VmwareDiscoveryItem di) throws TransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        try {
            // Only hosts with IO filter daemon info are considered.
            Filter filter = Filter.create(FilterCriterion.create("vmwareIoFilterDaemonInfo", FilterCriterion.TYPE.NOT_NULL));
            List<TransporterHost> transporterHosts = gr.getList(TransporterHost.class, filter).getList();
            for (final TransporterHost ioFilterDaemonHost : transporterHosts) {
                // Each host's ESX host and discovery item are read in a separate closure.
                VmwareDiscoveryItem diIoFilterDaemon = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        EsxHost esxHost = gr.reattach(ioFilterDaemonHost.getVmwareIoFilterDaemonInfo().getEsxHost());
                        return (T) gr.reattach(esxHost.getDiscoveryItem());
                    }
                });
                // A host matches when its discovery item has the same id as di. A null di, or a
                // host without a discovery item, matches nothing, so the list is empty.
                if (di != null && diIoFilterDaemon != null && di.getId().equals(diIoFilterDaemon.getId())) {
                    result.add(ioFilterDaemonHost);
                }
            }
        } catch (Throwable t) {
            // Any failure while reading, including errors, is wrapped in a
            // TransporterHostServiceException.
            throw new TransporterHostServiceException(t);
        }
        return result;
    }

    public SelectAndLockTransportersIoFilterResponse assignTransporterLoadNonJob(JobObject sourceObject) throws Exception {

        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        TransporterHost ioFilterDaemonTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(sourceVm.getHost());
        final LockOwner lockOwner = LockOwner.create(Lang.get("service.realtime.replication.transporter.iofilter.daemon.lock.job.run"));
        boolean discovery = false;
        // The lock on the IO filter daemon transporter is taken before any load is assigned. If
        // the lock is not fully granted, the job fails with a message that names the blocking
        // owner when one is known.
        final LockTransporterForProcessingRequest targetRequest = new LockTransporterForProcessingRequest(ioFilterDaemonTransporter, lockOwner, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, discovery, true, false);
        final LockContainer lockContainer = transporterService.lockTransporterForProcessing(targetRequest);
        if (!lockContainer.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = lockContainer.getFirstBlockingLockInfo();
            String key;
            // reason1 is used when there is no blocking owner to name, and reason2 when there is
            // one.
            boolean hasNoBlockingOwner = (blockingLockInfo == null || blockingLockInfo.getLockOwner() == null);
            if (hasNoBlockingOwner) {
                key = "services.jobrunner.jo.action.lock.reason1";
            } else {
                key = "services.jobrunner.jo.action.lock.reason2";
            }
            final I18nKey reason = Lang.toKey(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName());
            alerter.error(reason.toEnglishString());
            throw new TransporterSelectionException(reason);
        }
        // Reload the transporter after locking so the load and the response use its current state.
        ioFilterDaemonTransporter = gr.reattach(ioFilterDaemonTransporter);
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();

        int diskCount = 0;
        // The ServiceInstance is closed when the block ends, even if reading the VM configuration
        // throws.
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, sourceVm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(sourceVm.getMorId(), si);
            // Only VirtualDisk devices count toward the load; other hardware devices are ignored.
            for (VirtualDevice replicaDevice : vmwareVm.getConfig().getHardware().getDevice()) {
                if (replicaDevice instanceof VirtualDisk)
                    diskCount++;
            }
        }

        // The requested load is one GENERIC_TASK unit per disk. For example, a VM with 3 disks
        // requests 3, and a VM with no disks requests 0.
        mapLoad.put(ioFilterDaemonTransporter.getId(), new LoadDetailsRequestHolder(CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)));
        // This listener never reports a stop, so the wait ends only with the result from the
        // transporter service.
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return false;
            }
        };
        Job job = gr.reattach(sourceObject.getJob());
        final AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(mapLoad,
                11, transportLoadStopListener,
                new RequestDescription(Lang.get("service.realtime.replication.transporter.iofilter.daemon.load.title", job.getName(), sourceObject.getName()), sourceObject.getId()), false);

        final AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

        // A timeout means the transporter's capacity is full. Any other result except SATISFIED is
        // reported together with that result.
        if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
            I18nKey message = Lang.toKey("service.realtime.replication.transporter.iofilter.daemon.load.full");
            throw new TransporterSelectionException(message);
        } else if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            I18nKey message = Lang.toKey("service.realtime.replication.transporter.iofilter.daemon.load.not.satisfied", loadResponse.getResult());
            throw new TransporterSelectionException(message);
        }

        alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.result", job.getName(), PluginDtoHelperService.toPluginType(ioFilterDaemonTransporter).toString());

        // The lock container, allocated load and request id are returned together in the response.
        return SelectAndLockTransportersIoFilterResponse.success(ioFilterDaemonTransporter, null, loadResponse.getAllocatedLoad(), loadResponse.getRequestId(), lockContainer);
    }

    /**
     * Power-on happens while the exclusive lock is held. Any failure, including a refused lock or
     * a failed power-on, releases the lock before rethrowing, so the caller only ever receives a
     * granted lock.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, TransporterServiceException {
        LockResult lockResult = null;
        try {
            lockResult = lockService.lock(LockRequest.exclusive(th, owner, true, lockReason));
            LockUtils.assertLocked(lockResult);

            manageTransporterPowerOperation.powerOn(th);

            return lockResult;
        } catch (Throwable t) {
            lockService.unlock(lockResult);
            throw t;
        }
    }

    private ProgressListener createProgressListenerForInstallJournalService() {
        // Failures while reporting progress are logged and never interrupt the install.
        return ProgressListener.create(progress -> {
            try {
                setProgress(null, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Progress is only written when an event is passed in; with null, nothing is updated.
     */
    private void setProgress(Event event, int progress) throws EventServiceException {
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }
    }

    /**
     * Snapshots are keyed by creation time in milliseconds. When a node has the same time as one
     * already collected, it is skipped together with its whole child subtree, and the first node
     * found is kept.
     */
    private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree, Map<Long, VirtualMachineSnapshotTree> snapshots) {
        for (VirtualMachineSnapshotTree node : snapTree) {
            long timeInMillis = node.getCreateTime().toGregorianCalendar().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis)) {
                snapshots.put(timeInMillis, node);
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                // Leaf snapshots have no child list, so recursion stops here.
                if (childTree != null) {
                    getAllSnapshots(childTree, snapshots);
                }
            }
        }
    }

    private RunRealtimeReplicationItem.STATE stopDataCaptureOnVm(RunJobObjectActionRequest request, VmwarePlugin plugin, final String journalServiceHost, final byte[] thKey, final byte[] fingerprint) throws Exception {
        final JobObjectRunContext context = request.getContext();
        final JobObject jobObject = gr.reattach((JobObject) context.getSourceObject());
        final VirtualMachine virtualMachine = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        String sourceHost = getIoFilterHost(virtualMachine);
        // Without an IO filter host no stop is sent, and the item still finishes instead of
        // failing.
        if (StringUtils.isEmpty(sourceHost)) {
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.io.filter.host.empty");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }
        String sessionId = jobObject.getRealtimeSessionId();
        if (sessionId == null) {
            //skip already stopped data capture
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.session.null");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }
        RealtimeReplicationService.HostDetector hostDetector = getHostDetector(request, jobObject, virtualMachine);

        //get pre shared key
        PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(virtualMachine.getHost()));
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);

        alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.io.filter", sourceHost);
        // Each request gets its own security token built from thKey and the stop command.
        StopDataCaptureRequest stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
        StopDataCaptureResponse stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
        // Stopping takes up to three attempts: a normal stop on the IO filter host, a forced stop
        // on the same host, and then a normal stop through the journal service. FAILED is returned
        // only when all three fail.
        if (!stopDataCaptureResponse.isSuccessful()) {
            // forceShutdown
            stopRequest = new StopDataCaptureRequest(sessionId, true, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
            // The forced attempt gets a new service instance with the same host, port 33088 and
            // key as the first attempt.
            GetRealtimeReplicationServiceRequest getServiceRequestSpecial = new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);
            realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequestSpecial);
            stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
            if (!stopDataCaptureResponse.isSuccessful()) {

                //try connect to journal service
                getServiceRequestSpecial = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, jobObject.getTargetVid(), thKey, fingerprint);
                // The last attempt goes to the journal service on port 33089 and authenticates
                // with the transporter key and fingerprint instead of the pre-shared key.
                realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequestSpecial);
                alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.journal.service", journalServiceHost);
                stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
                stopDataCaptureResponse = (StopDataCaptureResponse) realtimeReplicationService.sendRequest(stopRequest);
                if (!stopDataCaptureResponse.isSuccessful()) {
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }

            }
        }

        // A null result means one of the attempts succeeded. FINISH and FAILED are returned only
        // on the early exits and on total failure.
        return null;
    }

}
