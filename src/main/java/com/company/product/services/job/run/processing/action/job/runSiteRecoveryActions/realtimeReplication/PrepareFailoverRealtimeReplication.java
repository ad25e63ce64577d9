/*
 * Prepares the replica of a real-time-replicated VM for a site recovery failover step, and undoes
 * or hands over that work in a cleanup run. The main run first checks whether the replication job
 * is running for the source VM. If it is not, or if it has no session id, only a snapshot of the
 * replica is taken. Otherwise it asks the journal service to prepare a test failover, reads the
 * latest journal extent, detaches the journal disks from the replica, snapshots the replica, saves
 * that snapshot as the extent's reference point and closes the journal. The snapshot name goes
 * into the action item context and the detached disk paths into the journalDiskPaths field, and
 * the cleanup run reads both to revert, delete or record them for later test cleanup.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobException;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryPrepareFailoverRealtimeReplication")
@Scope("prototype")
public class PrepareFailoverRealtimeReplication extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private JobService jobService;
    @Autowired
    protected SnapshotService snapshotService;
    @Autowired
    private JobExecutionService jobExecutionService;
    /**
     * Holds the disk paths returned by detachJournalDisks in run. The cleanup run reads this field
     * on the same instance to reattach the disks or record them, and it stays empty if run
     * returned before the detach.
     */
    List<String> journalDiskPaths = new ArrayList<>();

    /**
     * Upper bound on waiting for a stale session id to change: 1800000 ms is 30 minutes.
     */
    private static final long TIMEOUT_CHECK_SESSION = 1800000L;
    /**
     * Poll interval for that wait. With 5000 ms steps, the loop sleeps at most 360 times (360 ×
     * 5000 = 1800000) before the timeout check breaks it.
     */
    private static final long CHECK_SESSION_INTERVAL_MS = 5000L;

    @Override
    public RunSiteRecoveryActionItemResponse run(final RunSiteRecoveryActionItemRequest request) {
        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
            replicationSourceObject = gr.reattach(replicationSourceObject);
            Job rtrJob = gr.reattach(replicationSourceObject.getJob());

            // The running state is checked for this one source VM only, passed as a one-element
            // list.
            boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(rtrJob, CollectionUtils.arl(replicationSourceObject.getSourceVid()));
            String targetVid = replicationSourceObject.getTargetVid();
            VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);

            // With replication stopped there is no journal to prepare, so only a replica snapshot
            // is taken. A missing replica VM makes the step skipped rather than failed.
            if (!isRealtimeReplicationRunning) {
                if (targetVm == null) {
                    return RunSiteRecoveryActionItemResponse.skipped();
                }
                return handleStoppedRtrJob(request, targetVm);
            }

            // Looks up the transporter that runs the journal service for the replica. Without one
            // the journal can't be prepared, so the step fails and names the target.
            TransporterHost journalServiceTransporter = jobService.detectJournalServiceTransporter(replicationSourceObject.getTargetVid());
            if (journalServiceTransporter == null) {
                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("vmware.event.real.time.replication.rtrf4.transporter.not.have.journal.service.text", replicationSourceObject.getTargetName()));
            }

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            // A running job without a session id is handled like a stopped one, and only the
            // replica is snapshotted.
            if (replicationSourceObject.getRealtimeSessionId() == null) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.session.id.null", replicationSourceObject.getSourceVid());
                return handleStoppedRtrJob(request, targetVm);
            }

            String sourceVid = replicationSourceObject.getSourceVid();
            VirtualMachine sourceVm = (VirtualMachine) InventoryUtils.get(gr, sourceVid);

            PrepareTestFailoverResponse prepareTestFailoverResponse = realtimeReplicationJobService.prepareTestFailover(sourceVm, replicationSourceObject, journalServiceTransporter);
            if (!prepareTestFailoverResponse.isSuccessful()) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.failed", prepareTestFailoverResponse.getErrorMessage());

                // An unknown session id is handled by waiting. The loop re-reads the object every
                // 5 s until its session id is cleared or differs from the stale one, or until 30
                // minutes pass, and it returns early if a stop is requested.
                if (Constants.ERROR.UNKNOWN_SESSION_ID.equals(prepareTestFailoverResponse.getError())) {
                    String staleSessionId = replicationSourceObject.getRealtimeSessionId();
                    long waited = 0;

                    // Wait until the session id changes or disappears, or the timeout elapses
                    while (true) {
                        if (getStopListener() != null && getStopListener().isStopped()) {
                            return RunSiteRecoveryActionItemResponse.stopped();
                        }

                        replicationSourceObject = gr.reattach(replicationSourceObject);

                        // Reattaching on each pass picks up the current session id. For example,
                        // if the id still equals the stale one after 360 sleeps, waited is 1800000
                        // and the loop ends by timeout.
                        if (replicationSourceObject.getRealtimeSessionId() == null
                                || !replicationSourceObject.getRealtimeSessionId().equals(staleSessionId)
                                || waited >= TIMEOUT_CHECK_SESSION) {
                            break;
                        }

                        Thread.sleep(CHECK_SESSION_INTERVAL_MS);
                        waited += CHECK_SESSION_INTERVAL_MS;
                    }

                    // A cleared session id means replication has stopped, so the snapshot-only
                    // path is taken. A changed id or a timeout still fails the step.
                    if (replicationSourceObject.getRealtimeSessionId() == null) {
                        return handleStoppedRtrJob(request, targetVm);
                    }
                }

                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("service.real.time.replication.prepare.test.failover.failed"));
            }

            JournalExtent latestJournalExtent = null;
            try {
                // Journal extents are read only for jobs of the real-time replication type. For
                // other types latestJournalExtent stays null and the step ends after detaching the
                // journal disks, without a snapshot.
                if (rtrJob.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                    GetJournalExtentsResponse responseGetJournalExtents = realtimeReplicationJobService.getJournalExtents(targetVm, journalServiceTransporter);

                    if (!responseGetJournalExtents.isSuccessful()) {
                        alerter.l7error("vmware.real.time.replication.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                        // Each failure in this block runs the cleanup before returning the failed
                        // response, the same way the outer catch does.
                        runCleanupAfterMainRun(request);
                        return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("vmware.real.time.replication.journal.extent.failed", responseGetJournalExtents.getErrorMessage()));
                    }

                    List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();

                    if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                        alerter.l7warn("vmware.real.time.replication.journal.extent.list.null");
                        runCleanupAfterMainRun(request);
                        return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("service.real.time.replication.journal.extent.list.null"));
                    }

                    // The last element of the returned list is taken as the latest extent; with
                    // three extents that is index 2.
                    latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                    if (latestJournalExtent != null && latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    }
                }
            } catch (Exception e) {
                alerter.l7error("vmware.real.time.replication.journal.extent.failed", e.getMessage());
                runCleanupAfterMainRun(request);
                return RunSiteRecoveryActionItemResponse.failed().setReason(Lang.get("vmware.real.time.replication.journal.extent.failed", e.getMessage()));
            }

            VmwareDiscoveryItem replicaDi = realtimeReplicationJobService.getVmwareDiscoveryItem(targetVm);
            VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
            assert targetVm != null;
            String vmMorId = targetVm.getMorId();
            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);

            DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest()
                    .setVmwareHypervisorHostInfo(replicaHostInfo)
                    .setVmMorId(vmMorId);

            // Keeps the detached paths in the field so that runCleanupAfterMainRun can hand them
            // back for reattachment or to the test cleanup record.
            this.journalDiskPaths = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
            alerter.l7info("vmware.real.time.replication.detach.journal.disks", vmMorId, journalDiskPaths);

            // With no extent, no reference point can be saved, so the step succeeds without a
            // snapshot.
            if (latestJournalExtent == null) {
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            // The snapshot name is used both as the extent's reference id and as the context's
            // temporary snapshot id. The cleanup later reverts to, deletes or keeps this snapshot.
            String snapshotName = realtimeReplicationJobService.createSnapshot(targetVm);
            latestJournalExtent.setRefId(snapshotName);
            request.getActionItemContext().setTemporarySnapshotId(snapshotName);
            // The reference point is saved before the journal is closed, using the transporter's
            // host, key bytes and fingerprint bytes.
            realtimeReplicationJobService.saveReferencePointToJournalExtent(
                    plugin,
                    targetVm,
                    journalServiceTransporter.getHost(),
                    latestJournalExtent,
                    journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
                    journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

            realtimeReplicationJobService.doCloseJournal(plugin, targetVm, journalServiceTransporter);

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            runCleanupAfterMainRun(request);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }

    /**
     * Used when there is no replication session to prepare. It snapshots the replica and stores
     * the snapshot name in the context so the cleanup can revert or delete it, and snapshot errors
     * propagate to run's catch.
     */
    private RunSiteRecoveryActionItemResponse handleStoppedRtrJob(final RunSiteRecoveryActionItemRequest request, final VirtualMachine targetVm) throws RealtimeReplicationJobException {
        String snapshotName = realtimeReplicationJobService.createSnapshot(targetVm);
        request.getActionItemContext().setTemporarySnapshotId(snapshotName);
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(final RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
        SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
        JobObject replicationSourceObject = actionItemContext.getReplicationJobObject();
        replicationSourceObject = gr.reattach(replicationSourceObject);
        Job rtrJob = gr.reattach(replicationSourceObject.getJob());
        boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(rtrJob, CollectionUtils.arl(replicationSourceObject.getSourceVid()));

        String targetVid = replicationSourceObject.getTargetVid();
        VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, targetVid);

        // Without a replica VM there is no snapshot or journal disk to handle, so the cleanup
        // simply succeeds.
        if (targetVm == null) {
            return RunSiteRecoveryActionItemResponse.succeeded();
        }

        try {
            // The snapshot is handled in one of three ways. After a failed run the replica is
            // reverted to the temporary snapshot and the snapshot is deleted. In a successful test
            // run, the first snapshot for a target vid is kept as the protective one and any later
            // one is deleted. In every other case the snapshot is deleted.
            if (isTestModeOrRunActionFailed(request) && actionItemContext.getTemporarySnapshotId() != null) {
                if (isRunActionFailed(request)) {
                    snapshotService.revertToSnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
                    snapshotService.destroySnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
                } else {
                    String existingProtectiveSnapshot = getTestCleanupInfo(request).getProtectiveSnapshot(actionObject.getTargetVid());

                    if (existingProtectiveSnapshot != null) {
                        snapshotService.destroySnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
                    } else {
                        getTestCleanupInfo(request).accountProtectiveSnapshot(actionObject.getTargetVid(), actionItemContext.getTemporarySnapshotId());
                    }
                }
            } else if (actionItemContext.getTemporarySnapshotId() != null) {
                snapshotService.destroySnapshot(targetVm, actionItemContext.getTemporarySnapshotId());
            }
        } catch (
                Throwable e) {
            // Snapshot errors are only logged, so the journal handling below still runs.
            alerter.error(e);
        }

        // Journal disks need handling only if replication was running, and only in test mode or
        // after a failed run.
        if (isRealtimeReplicationRunning && isTestModeOrRunActionFailed(request)) {
            if (replicationSourceObject.getRealtimeSessionId() == null) {
                alerter.l7warn("vmware.real.time.replication.prepare.test.failover.session.id.null", replicationSourceObject.getSourceVid());
                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            // After a failed run the detached disks are reattached and the failover is cleaned up
            // at once. In test mode the job object and its disk paths are recorded for the later
            // test cleanup instead.
            if (isRunActionFailed(request)) {
                try {
                    // The service takes a map, so this call passes just this one job object and
                    // its paths.
                    Map<JobObject, List<String>> vmVidRtrJobObjectMap = new HashMap();
                    vmVidRtrJobObjectMap.put(replicationSourceObject, journalDiskPaths);
                    realtimeReplicationJobService.attachJournalFilesAndCleanupRtrFailover(vmVidRtrJobObjectMap);
                } catch (Throwable e) {
                    alerter.error(e);
                }
            } else {
                getTestCleanupInfo(request).accountRtrJobObject(replicationSourceObject, journalDiskPaths);
            }
        }

        return RunSiteRecoveryActionItemResponse.succeeded();
    }
}
