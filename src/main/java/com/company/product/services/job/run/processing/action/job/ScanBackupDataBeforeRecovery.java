/*
 * Scans the disks of each backup chosen for recovery on a scan server before the recovery itself
 * runs. run first registers a non-default scan server, polling for up to 20 minutes. scanDisks
 * then reuses or creates an agent session, opens and mounts a disk mount session per source object
 * and sends all scan requests in one batch. handleResponse turns the results into events and,
 * under the FAIL detection option, marks failed objects in the shared jobObjectToStep map.
 * scanDisks fills diskMountSessionUuids and agentMap as it goes, so the finally block in run can
 * unregister and clean up whatever was created, even after a failure.
 */
package com.company.product.services.job.run.processing.action.job;

import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.call.ReportStepProgressRequest;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError348;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError350;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError354;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError372;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal00;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal01;
import com.company.product.services.job.run.processing.action.jobObject.events.EventMal02;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.ScanServerService;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.scanserver.core.call.RegisterScanServerObject;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup of this bean name its own instance, so fields hold no state
 * shared between runs.
 */
@Component(ScanBackupDataBeforeRecovery.BEAN_NAME)
@Scope("prototype")
public class ScanBackupDataBeforeRecovery extends AbstractJobAction implements SupportsMainRun {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Autowired
    private ScanServerService scanServerService;

    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    public static final String BEAN_NAME = "ScanBackupDataBeforeRecovery";

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        // The weight is fixed at 1 and does not depend on the job or its options.
        return 1;
    }

    /**
     * Returns skipped when no scan server is set, stopped when the job is stopped while
     * registering, and failed on a registration timeout or any thrown error; otherwise it returns
     * whatever scanDisks decides.
     */
    @Override
    public RunJobActionResponse run(final RunJobActionRequest request) {
        // These two collections are created here and not in scanDisks so that the finally block
        // sees every mount and agent session opened before an exception.
        List<String> diskMountSessionUuids = new ArrayList<>();
        Map<String, String> agentMap = new HashMap<>();
        // Starts as null so the finally block can still run if reattaching the job throws before
        // the id is read.
        Long scanServerId = null;
        // Passed to unregisterScanServer so it knows whether this run registered the server
        // itself.
        boolean isRegisterScanServer = false;
        JobRunContext jobRunContext = request.getContext();
        try {
            Job job = gr.reattach(jobRunContext.getJob());
            final JobOptions jobOptions = job.getJobOptions();
            scanServerId = jobOptions.getScanServerId();
            if (scanServerId == null) {
                // The finally block still runs on this path, with empty collections.
                return RunJobActionResponse.skipped();
            }

            // The default scan server is not registered; scanning goes straight to scanDisks.
            if (!scanServerId.equals(ScanServerServiceConstants.SCAN_SERVER_DEFAULT)) {
                try {
                    // 1200000 ms is a 20-minute deadline; with a 5-second pause between attempts
                    // that allows roughly 240 tries, fewer if registration calls are slow.
                    long timeout = System.currentTimeMillis() + 1200000L;
                    do {
                        if (scanServerService.registerScanServer(scanServerId, false)) {
                            isRegisterScanServer = true;
                            break;
                        }
                        try {
                            Thread.sleep(5000L);
                        } catch (InterruptedException e) {
                            // An interrupted sleep is only logged, and polling goes on.
                            alerter.error(e);
                        }
                        // Stop is checked after every pause, so a stopped job leaves within about
                        // 5 seconds.
                        if (jobRunContext.isStopped()) {
                            return RunJobActionResponse.stopped();
                        }
                    } while (System.currentTimeMillis() <= timeout);
                    if (!isRegisterScanServer) {
                        return RunJobActionResponse.failed("services.scanserver.registering.timeout");
                    }
                } catch (Exception e) {
                    // Only a scan-server service failure raises event 372 with the server name;
                    // other exceptions fail the action without an event.
                    if (e instanceof ScanServerServiceException) {
                        alerter.alarmError(EventConstants.SOURCE.JOB,
                                new EventError372(job, scanServerService.getScanServerNameById(scanServerId)));
                    }
                    return RunJobActionResponse.failed();
                }
            }
            return scanDisks(jobRunContext, job, jobOptions, diskMountSessionUuids, agentMap);
        } catch (Throwable t) {
            // The failure carries the root cause of the throwable, not its outer wrapper.
            return RunJobActionResponse.failed(ExceptionUtils.getRootCause(t));
        } finally {
            try {
                // Hands over the first agent session uuid in agentMap, or null when scanDisks
                // created none, for example when it reused an existing session.
                scanServerService.unregisterScanServer(scanServerId, agentMap.values().stream().findFirst().orElse(null), isRegisterScanServer);
            } catch (Throwable t) {
                // Unregister errors are only logged, so that the cleanup below still runs.
                alerter.error(t);
            }
            // Releases every mount session and created agent session collected during this run;
            // this call is outside the guarding try.
            scanServerService.cleanup(diskMountSessionUuids, new ArrayList<>(agentMap.values()), scanServerId);
        }
    }

    /**
     * Builds one ScanDisksRequest per source object that is not skipped, not stopped and mounted
     * with at least one disk to scan. Failed objects emit event 351 and, under the FAIL option,
     * are marked FAIL. If nothing is queued it returns failed, or stopped when the job was
     * stopped.
     */
    private RunJobActionResponse scanDisks(JobRunContext jobRunContext, Job job, JobOptions jobOptions,
                                     List<String> diskMountSessionUuids, Map<String, String> agentMap) throws Exception {
        final Long scanServerId = jobOptions.getScanServerId();
        final JobOptions.SCAN_TYPE scanType = jobOptions.getScanType();
        final JobOptions.SCAN_MALWARE_DETECTION scanMalwareDetection = jobOptions.getScanMalwareDetection();
        final List<? extends SourceObject> sourceObjects = getSourceObjectsToProcess(job);
        // Clears the target network of every virtual NIC mapping first; handleResponse may later
        // set it to the isolated network for objects whose scan failed.
        resetTargetNetworkVid(sourceObjects);
        final List<ScanDisksRequest> scanDisksRequests = new ArrayList<>();
        // Expects an entry for every processed object: a missing entry throws a
        // NullPointerException at the SKIP check, and run reports that as a failure.
        Map<String, ExecutionStepMetadata> jobObjectToStep = jobRunContext.getActionState(ExecutionStepState.class).getJobObjectToStep();
        // When the scan server already has an agent session it is used for every object; otherwise
        // one is created for the first object and kept for the rest of the loop.
        String agentSessionUuid = scanServerService.getExistingAgentSessionUuidByScanServerId(scanServerId);

        for (SourceObject sourceObject : sourceObjects) {
            String jobObjectVid = InventoryTypeService.toVid(sourceObject);

            if (jobObjectToStep.get(jobObjectVid).getRunType().equals(ExecutionStepMetadata.RUN_TYPE.SKIP)) {
                continue;
            }

            String sourceVid = sourceObject.getSourceVid();
            String savepointVid = sourceObject.getSavepointVid();
            final BackupObject backupObject = InventoryUtils.get(this.gr, sourceVid);
            final String backupName = backupObject.getName();
            final StopListener stopListener = createStopListener(jobRunContext, sourceVid);

            // A MAL00 warning is raised for each object before its scan is prepared.
            alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal00(job, backupName));

            if (agentSessionUuid == null) {
                final CreateAgentRequest createAgentRequest =
                        scanServerService.createAgentRequest(sourceVid, savepointVid, scanServerId, null);
                // agentMap is keyed by the agent's IP address, so a session already created for
                // that address is reused instead of opening a second one.
                agentSessionUuid = agentMap.get(createAgentRequest.getIpAddress());
                if (agentSessionUuid == null) {
                    try {
                        final CreateAgentResponse response = this.rtsItemRecoveryService.createAgentSession(createAgentRequest);
                        agentSessionUuid = response.getSessionUuid();
                        agentMap.put(createAgentRequest.getIpAddress(), agentSessionUuid);
                    } catch (Throwable t) {
                        // A failed agent creation raises event 351 and aborts the whole loop
                        // through the thrown exception; run turns it into a failed response.
                        scanServerService.generateEventError351(job,
                                EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE,
                                scanServerId, backupName);
                        throw new ScanServerServiceException(t);
                    }
                }
            }

            // A stopped object is dropped before any mount session is opened for it.
            if (stopListener.isStopped()) {
                continue;
            }

            final OpenSessionResultDto createDiskMountSessionResponse =
                    scanServerService.createDiskMountSession(backupObject, savepointVid, sourceVid, job.getHvType());
            String diskMountSessionUuid = createDiskMountSessionResponse.getSessionUuid();
            // Recorded right away so run's cleanup releases the session even if mounting throws.
            diskMountSessionUuids.add(diskMountSessionUuid);

            // -1 means no disk is skipped; otherwise getSelectedDisks leaves that slot empty, so
            // the skipped disk is not mounted.
            int skipDiskIndex = getSkipDiskIndex(sourceObject);
            final ScanServerDiskMountResponse response
                    = scanServerService.mountDisks(agentSessionUuid, diskMountSessionUuid, getSelectedDisks(skipDiskIndex,
                    diskMountSessionUuid, createDiskMountSessionResponse.getOperationId()));

            // The mount session of an object stopped here is still released by run's cleanup.
            if (stopListener.isStopped()) {
                continue;
            }

            // A missing or failed mount response counts as a mount failure for this object only;
            // the loop moves on to the next object.
            if (response.getDiskMountResponse() == null || response.getDiskMountResponse().isFailed()) {
                scanServerService.generateEventError351(job, EventError351.FAILED_REASON.MOUNT_DISK_FAILED,
                        scanServerId, backupName);
                if (scanMalwareDetection.equals(JobOptions.SCAN_MALWARE_DETECTION.FAIL)) {
                    setFailRunRecoveryForJobObject(jobObjectToStep, jobObjectVid);
                }
                continue;
            }

            Map<String, String> disksToScan = scanServerService.getDisksToScan(agentSessionUuid, diskMountSessionUuid, response,
                    scanType);

            // For a quick scan, a null map means the OS disk was not selected, and that is
            // reported as its own failure reason; an empty map is reported as a mount failure.
            boolean osDiskNotSelectForQuickScan = scanType.equals(JobOptions.SCAN_TYPE.QUICK) && disksToScan == null;
            if (osDiskNotSelectForQuickScan || disksToScan.isEmpty()) {
                scanServerService.generateEventError351(job,
                        osDiskNotSelectForQuickScan ? EventError351.FAILED_REASON.OS_DISK_NOT_SELECTED : EventError351.FAILED_REASON.MOUNT_DISK_FAILED,
                        scanServerId, backupName);
                if (scanMalwareDetection.equals(JobOptions.SCAN_MALWARE_DETECTION.FAIL)) {
                    setFailRunRecoveryForJobObject(jobObjectToStep, jobObjectVid);
                }
                continue;
            }

            // The agent is marked COMPLETE for each object that reaches the queue.
            scanServerService.updateRegisterScanServerObject(scanServerId, agentSessionUuid, RegisterScanServerObject.AGENT_STATE.COMPLETE);
            scanDisksRequests.add(new ScanDisksRequest()
                    .setAgentSession(agentSessionUuid)
                    .setScanType(scanType)
                    .setScanTimeout(jobOptions.getScanTimeout())
                    .setDisks(disksToScan)
                    .setBackupName(backupName)
                    .setJobObjectVid(jobObjectVid)
                    .setStopListener(stopListener));
        }

        if (scanDisksRequests.isEmpty()) {
            // Nothing queued means every object was skipped, stopped or failed to mount.
            return jobRunContext.isStopped() ? RunJobActionResponse.stopped() : RunJobActionResponse.failed();
        }

        // All requests go to the scan server in one call; a stop during the scan discards the
        // results and returns stopped.
        List<ScanDiskResponse> diskScanResponses = scanServerService.scanDisks(scanDisksRequests);
        return jobRunContext.isStopped() ? RunJobActionResponse.stopped()
                : this.handleResponse(diskScanResponses, job, sourceObjects, jobOptions, jobObjectToStep);
    }

    /**
     * Marks the object FAIL in the map, which isAllJobObjectFailForRecoveryProcess and later steps
     * read, and reports its persisted execution step as FAILED when it has an id. A null vid or a
     * missing entry does nothing.
     */
    private void setFailRunRecoveryForJobObject(Map<String, ExecutionStepMetadata> jobObjectToStep, String jobObjectVid) {
        if (jobObjectVid != null) {
            ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(jobObjectVid);
            if (executionStepMetadata != null) {
                executionStepMetadata.setRunType(ExecutionStepMetadata.RUN_TYPE.FAIL);
                Long executionStepId = executionStepMetadata.getExecutionStepId();
                if (executionStepId != null) {
                    JobExecutionStep jobExecutionStep = gr.get(JobExecutionStep.class, executionStepId);
                    ReportStepProgressRequest requestReportStepProgress = new ReportStepProgressRequest()
                            .setJobExecutionStep(jobExecutionStep)
                            .setState(JobExecutionStep.STATE.FAILED);
                    jobExecutionStepService.reportStepProgress(requestReportStepProgress);
                }
            }
        }
    }

    /**
     * Replaces each vApp source object with its child objects and keeps other objects as they are;
     * for example, a vApp with two VMs plus one plain VM gives three objects.
     */
    private List<SourceObject> getSourceObjectsToProcess(Job job) {
        final List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);
        final List<SourceObject> result = new ArrayList<SourceObject>();
        for (final SourceObject sourceObject : sourceObjects) {
            if (isVapp(sourceObject)) {
                result.addAll(jobService.getChildrenFromParentSourceObject(sourceObject));
            } else {
                result.add(sourceObject);
            }
        }
        return result;
    }

    /**
     * An object counts as a vApp when its source vid is a vCloud vApp vid, or when it is a backup
     * whose stored source type is a vCloud vApp.
     */
    private boolean isVapp(final SourceObject sourceObject) {
        if (VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            return true;
        }
        if (InventoryTypeService.isBackup(sourceObject.getSourceVid())) {
            final BackupObject bo = (BackupObject) InventoryUtils.get(this.gr, sourceObject.getSourceVid());
            return bo.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP;
        }
        return false;
    }

    /**
     * For the object matching jobObjectVid, points every virtual NIC mapping whose target is not
     * already an isolated network at "ISOLATED_NETWORK" and saves each mapping.
     */
    private void updateIsolatedNetworkForJobObject(List<? extends SourceObject> sourceObjects, String jobObjectVid) {
        sourceObjects.forEach(sourceObject -> {
            if (InventoryTypeService.toVid(sourceObject).equals(jobObjectVid)) {
                sourceObject.getComponentMappings().forEach(componentMapping -> {
                    if ((InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())
                            && !NetworkUtils.isIsolatedNetwork(componentMapping.getTargetVid()))) {
                        componentMapping.setTargetNetworkVid("ISOLATED_NETWORK");
                        gr.save(componentMapping);
                    }
                });
            }
        });
    }

    /**
     * Runs over every object and mapping, including objects that will later be skipped.
     */
    private void resetTargetNetworkVid(List<? extends SourceObject> sourceObjects) {
        sourceObjects.forEach(sourceObject -> {
            sourceObject.getComponentMappings().forEach(componentMapping -> {
                if (InventoryTypeService.isVirtualNic(componentMapping.getSourceVid())) {
                    componentMapping.setTargetNetworkVid(null);
                    gr.save(componentMapping);
                }
            });
        });
    }

    /**
     * The listener reads the context on every call, so a stop of the whole job or of just this
     * source vid is seen at each check.
     */
    private StopListener createStopListener(JobRunContext jobRunContext, String sourceVid) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return jobRunContext.isStopped() || jobRunContext.isInStoppedSourceVids(sourceVid);
            }
        };
    }

    /**
     * Without the FAIL option, a failed scan still gives succeeded: it raises a MAL02 warning and
     * isolates the object's NICs. The exception is a failed response with no antivirus name, which
     * returns failed at once and leaves later responses unprocessed.
     */
    private RunJobActionResponse handleResponse(List<ScanDiskResponse> diskScanResponses, Job job, List<? extends SourceObject> sourceObjects, JobOptions jobOptions, Map<String, ExecutionStepMetadata> jobObjectToStep) {
        if (diskScanResponses.isEmpty()) {
            return RunJobActionResponse.failed();
        }

        // An AtomicBoolean is used because the lambda cannot assign a local variable; every
        // timeout gets its own event 350 before the method returns failed.
        AtomicBoolean hasScanTimeout = new AtomicBoolean(false);
        diskScanResponses.forEach(scanResponse -> {
            if (scanResponse.isTimeout()) {
                hasScanTimeout.set(true);
                alerter.alarmError(EventConstants.SOURCE.JOB,
                        new EventError350(job, scanResponse.getBackupName(), jobOptions.getScanTimeout()));
            }
        });
        if (hasScanTimeout.get()) {
            return RunJobActionResponse.failed();
        }

        final Long scanServerId = jobOptions.getScanServerId();

        if (jobOptions.getScanMalwareDetection() == JobOptions.SCAN_MALWARE_DETECTION.FAIL) {
            return handleResponseForScanMalwareDetectionFailedOption(diskScanResponses,
                    jobObjectToStep, job, scanServerId);
        }

        for (ScanDiskResponse response : diskScanResponses) {
            if (response.isFailed()) {
                String backupName = response.getBackupName();
                String avName = response.getAvName();
                if (avName == null) {
                    scanServerService.generateEventError351(job,
                            EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE,
                            jobOptions.getScanServerId(), backupName);
                    return RunJobActionResponse.failed();
                }
                // A null result type counts as not infected, and the warning then lists all
                // scanned disk names.
                boolean isMalwareDetected = isMalwareDetected(response.getType());

                Set<String> disksName =
                        (isMalwareDetected) ?
                                scanServerService.getInfectedDisksName(response.getDisks(), response.getScanLog(), avName)
                                : new HashSet<>(response.getDisks().values());
                // false here, where the FAIL-option path passes the infection flag.
                ScanDiskResponse.ScanLog scanLog = scanServerService.createScanLog(scanServerId, response, false);

                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal02(
                        job, backupName, response.getReason(), String.join(", ", disksName), scanLog));

                updateIsolatedNetworkForJobObject(sourceObjects, response.getJobObjectVid());
            } else {
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal01(job, response.getBackupName()));
            }
        }
        return RunJobActionResponse.succeeded();
    }

    /**
     * Under the FAIL option, each failed scan raises event 348 when infected or 354 otherwise, and
     * its object is marked FAIL; the action fails only if no object is left to run.
     */
    private RunJobActionResponse handleResponseForScanMalwareDetectionFailedOption
            (List<ScanDiskResponse> diskScanResponses,
             Map<String, ExecutionStepMetadata> jobObjectToStep,
             Job job, Long scanServerId) {
        for (ScanDiskResponse response : diskScanResponses) {
            if (response.isFailed()) {
                String backupName = response.getBackupName();
                String avName = response.getAvName();
                // As in handleResponse, a missing antivirus name stops processing and fails the
                // action immediately.
                if (avName == null) {
                    scanServerService.generateEventError351(job,
                            EventError351.FAILED_REASON.SCAN_SERVER_NOT_AVAILABLE,
                            scanServerId, backupName);
                    return RunJobActionResponse.failed();
                }
                boolean isMalwareDetected = isMalwareDetected(response.getType());
                ScanDiskResponse.ScanLog scanLog = scanServerService.createScanLog(scanServerId,
                        response, isMalwareDetected);
                if (isMalwareDetected) {
                    alerter.alarmError(EventConstants.SOURCE.JOB,
                            new EventError348(job, backupName, scanLog));
                } else {
                    alerter.alarmError(EventConstants.SOURCE.JOB,
                            new EventError354(job, backupName, response.getReason(), scanLog));
                }
                setFailRunRecoveryForJobObject(jobObjectToStep, response.getJobObjectVid());
            } else {
                alerter.alarmWarning(EventConstants.SOURCE.JOB, new EventMal01(job, response.getBackupName()));
            }
        }

        // The map also holds SKIP entries and objects that were marked FAIL during mounting. For
        // example, with three objects where one is SKIP and two failed, none is RUN, so the result
        // is failed; one RUN object left gives succeeded.
        if (isAllJobObjectFailForRecoveryProcess(jobObjectToStep)) {
            return RunJobActionResponse.failed();
        }

        return RunJobActionResponse.succeeded();
    }

    /**
     * Returns true when no entry has RUN type, which includes an empty map; null entries are
     * ignored.
     */
    private boolean isAllJobObjectFailForRecoveryProcess(Map<String, ExecutionStepMetadata> jobObjectToStep) {
        for (String jobObjectVid : jobObjectToStep.keySet()) {
            ExecutionStepMetadata executionStepMetadata = jobObjectToStep.get(jobObjectVid);
            if ((executionStepMetadata != null)
                    && executionStepMetadata.getRunType().equals(ExecutionStepMetadata.RUN_TYPE.RUN)) {
                return false;
            }
        }
        return true;
    }

    private boolean isMalwareDetected(ScanDiskResponse.SCAN_RESULT_TYPE type) {
        return (type != null)
                && type.equals(ScanDiskResponse.SCAN_RESULT_TYPE.INFECTED);
    }

    /**
     * Returns one slot per mounted disk, in the mount result's order, with a null slot at
     * skipDiskIndex. For example, three disks with index 1 give [uuid0, null, uuid2]; -1 selects
     * them all.
     */
    private String[] getSelectedDisks(int skipDiskIndex, String sessionUuid, String operationId)
            throws RtsItemRecoveryServiceException {
        PrepareDisksResponse prepareDisksResponse = rtsItemRecoveryService.getDiskMountResult(sessionUuid, operationId);
        VirtualMountDisk[] virtualMountDisks = prepareDisksResponse.getObjects();
        int length = virtualMountDisks.length;
        String[] selectedDisks = new String[length];
        for (int i = 0; i < length; i++) {
            if (i != skipDiskIndex) {
                selectedDisks[i] = virtualMountDisks[i].getUuid();
            }
        }
        return selectedDisks;
    }

    /**
     * Returns the position of the first skipped virtual-disk mapping within the object's full
     * component mapping list, or -1 when there is none.
     */
    private int getSkipDiskIndex(SourceObject sourceObject) {
        int index = -1;
        for (int i = 0; i < sourceObject.getComponentMappings().size(); i++) {
            ComponentMapping componentMapping = sourceObject.getComponentMappings().get(i);
            if (InventoryTypeService.isVirtualDisk(componentMapping.getSourceVid()) &&
                    ComponentMapping.MAPPING_TYPE.SKIP.equals(componentMapping.getType())) {
                return i;
            }
        }
        return index;
    }
}
