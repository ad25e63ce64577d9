package com.company.product.services.scanserver.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.api.services.recovery.dto.OpenSessionResultDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.requests.AgentExecuteCommandRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError351;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.rts.rts.core.call.VirtualMountRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.operations.DiskMountSessionCloseOperation;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.scanserver.ScanServerServiceConstants;
import com.company.product.services.scanserver.core.call.AntivirusExitCodeInfo;
import com.company.product.services.scanserver.core.call.AntivirusInfo;
import com.company.product.services.scanserver.core.call.RegisterScanServerObject;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.scanserver.core.call.ScanDisksRequest;
import com.company.product.services.scanserver.core.call.SaveScanServerRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableRequest;
import com.company.product.services.scanserver.core.call.TestAntivirusAvailableResponse;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Malware scans of recovery points before they are recovered. The disks of a recovery point are
 * opened in a disk mount session and mounted on the machine of an agent session (a scan server,
 * or the default one: the transporter of the backup's repository); the antivirus found running
 * there scans the mounted volumes, and its exit code tells clean, infected, warning or error.
 * A registered scan server takes at most its load factor of scans at once; the agent session on it
 * is shared by the jobs scanning there and kept until the last one is done.
 */
@Service
public class ScanServerService {

    /**
     * Mount paths of the partitions with more than one mount path: separated like this.
     */
    private static final String DRIVE_LETTER_SEPARATOR = ",";

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @Autowired
    private ScanServerHelperService scanServerHelperService;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;

    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;

    /**
     * Scan servers in use, by id: running scans, shared agent session and its state.
     */
    private final Map<Long, RegisterScanServerObject> registeredScanServers = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------- stored scan servers

    /**
     * Stores a new scan server (no id) or the changes of one. Its sign-in is the stored credential the request's
     * credential names by id, else the given user name and password ("$FAKE_PASSWORD$" keeps the stored one).
     */
    public ScanServer save(SaveScanServerRequest request) throws ScanServerServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            ScanServer scanServer = request.getId() == null ? new ScanServer().setAdded(now) : getScanServer(request.getId());
            CredentialDto credential = request.getCredential();
            scanServer.setName(request.getName()).setPlatform(request.getPlatform()).setHost(request.getHost())
                    .setLoadFactor(request.getLoadFactor()).setCredentialId(credential.getId())
                    .setType(DtoHelperService.convertTo(CommonConstants.CREDENTIAL_TYPE.class, credential.getType()))
                    .setUsername(credential.getUsername()).setUpdated(now);
            if (!"$FAKE_PASSWORD$".equals(credential.getPassword())) {
                scanServer.setPassword(credential.getPassword());
            }
            return gr.saveInNew(scanServer);
        } catch (ScanServerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        }
    }

    /**
     * The stored scan servers by name, as they are saved (the password as "$FAKE_PASSWORD$").
     */
    public List<SaveScanServerRequest> getScanServers() {
        List<SaveScanServerRequest> result = new ArrayList<>();
        for (ScanServer scanServer : gr.getAllSortedByName(ScanServer.class)) {
            result.add(new SaveScanServerRequest().setId(scanServer.getId()).setName(scanServer.getName())
                    .setPlatform(scanServer.getPlatform()).setHost(scanServer.getHost()).setLoadFactor(scanServer.getLoadFactor())
                    .setCredential(toCredentialDto(scanServer).setPassword("$FAKE_PASSWORD$")));
        }
        return result;
    }

    public void remove(Long scanServerId) throws ScanServerServiceException {
        gr.removeInNew(getScanServer(scanServerId));
    }

    /**
     * Signs in to the scan server (an agent session, closed afterwards) and looks for a running antivirus it knows.
     */
    public TestAntivirusAvailableResponse testAntivirusAvailable(TestAntivirusAvailableRequest request) throws ScanServerServiceException {
        CreateAgentRequest agentRequest = request.getCreateAgentRequest() != null ? request.getCreateAgentRequest()
                : createAgentRequest(null, null, request.getScanServerId(), null);
        String agentSessionUuid = null;
        try {
            agentSessionUuid = rtsItemRecoveryService.createAgentSession(agentRequest).getSessionUuid();
            return scanServerHelperService.testAntivirusAvailable(agentSessionUuid);
        } catch (ScanServerServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ScanServerServiceException(t);
        } finally {
            if (agentSessionUuid != null) {
                cleanup(null, List.of(agentSessionUuid), null);
            }
        }
    }

    // ---------------------------------------------------------------- registration

    /**
     * Takes a scan slot on the scan server: true when one was free (fewer running scans than its
     * load factor) or {@code ignoreLoadFactor} is set, false when the caller has to wait.
     */
    public boolean registerScanServer(Long scanServerId, boolean ignoreLoadFactor) throws ScanServerServiceException {
        ScanServer scanServer = getScanServer(scanServerId);
        int loadFactor = scanServer.getLoadFactor() == null || scanServer.getLoadFactor() < 1 ? 1 : scanServer.getLoadFactor();
        synchronized (registeredScanServers) {
            RegisterScanServerObject registered = registeredScanServers.computeIfAbsent(scanServerId,
                    id -> new RegisterScanServerObject().setRunningCount(0).setAgentState(RegisterScanServerObject.AGENT_STATE.NONE));
            int running = registered.getRunningCount() == null ? 0 : registered.getRunningCount();
            if (!ignoreLoadFactor && running >= loadFactor) {
                return false;
            }
            registered.setRunningCount(running + 1);
            return true;
        }
    }

    /**
     * Gives the scan slot back. When the last scan on the server is done, its agent session is
     * marked for removal (cleanup closes it).
     */
    public void unregisterScanServer(Long scanServerId, String agentSessionUuid, boolean isRegisterScanServer) {
        if (scanServerId == null || !isRegisterScanServer) {
            return;
        }
        synchronized (registeredScanServers) {
            RegisterScanServerObject registered = registeredScanServers.get(scanServerId);
            if (registered == null) {
                return;
            }
            int running = registered.getRunningCount() == null ? 0 : registered.getRunningCount() - 1;
            registered.setRunningCount(Math.max(0, running));
            if (agentSessionUuid != null && registered.getAgentSessionUuid() == null) {
                registered.setAgentSessionUuid(agentSessionUuid);
            }
            if (registered.getRunningCount() == 0) {
                registered.setAgentState(RegisterScanServerObject.AGENT_STATE.UNINSTALL);
            }
        }
    }

    /**
     * Records the agent session a scan server's scans share and its state.
     */
    public void updateRegisterScanServerObject(Long scanServerId, String agentSessionUuid, RegisterScanServerObject.AGENT_STATE agentState) {
        if (scanServerId == null) {
            return;
        }
        synchronized (registeredScanServers) {
            RegisterScanServerObject registered = registeredScanServers.computeIfAbsent(scanServerId,
                    id -> new RegisterScanServerObject().setRunningCount(0));
            registered.setAgentSessionUuid(agentSessionUuid).setAgentState(agentState);
        }
    }

    /**
     * The agent session already open on the scan server, when another scan uses it; null otherwise.
     */
    public String getExistingAgentSessionUuidByScanServerId(Long scanServerId) {
        if (scanServerId == null) {
            return null;
        }
        RegisterScanServerObject registered = registeredScanServers.get(scanServerId);
        if (registered == null || registered.getAgentSessionUuid() == null
                || registered.getAgentState() == RegisterScanServerObject.AGENT_STATE.UNINSTALL) {
            return null;
        }
        Object context = ephemeralDataService.get(RtsItemRecoveryService.SESSION_STORE, registered.getAgentSessionUuid());
        return context instanceof AgentSessionContext ? registered.getAgentSessionUuid() : null;
    }

    public String getScanServerNameById(Long scanServerId) {
        if (scanServerId == null || ScanServerServiceConstants.SCAN_SERVER_DEFAULT.equals(scanServerId)) {
            return ScanServerServiceConstants.SCAN_SERVER_DEFAULT_NAME;
        }
        ScanServer scanServer = gr.get(ScanServer.class, scanServerId);
        return scanServer == null ? String.valueOf(scanServerId) : scanServer.getName();
    }

    // ---------------------------------------------------------------- sessions

    /**
     * The agent session request for the scan server: its host and sign-in, or, for the default
     * scan server, the transporter of the backup's repository.
     */
    public CreateAgentRequest createAgentRequest(String sourceVid, String savepointVid, Long scanServerId, String userSessionId)
            throws ScanServerServiceException {
        CreateAgentRequest request = new CreateAgentRequest()
                .setUserSessionId(userSessionId)
                .setCreateSnapshot(false)
                .setRunCleanupOnFailures(true);
        if (scanServerId == null || ScanServerServiceConstants.SCAN_SERVER_DEFAULT.equals(scanServerId)) {
            // repository and its transporter are loaded eagerly with the backup
            BackupObject backupObject = sourceVid == null ? null : InventoryUtils.get(gr, sourceVid);
            TransporterHost transporter = backupObject == null || backupObject.getRepository() == null
                    ? null : backupObject.getRepository().getTransporterHost();
            if (transporter == null) {
                throw new ScanServerServiceException(ScanServerServiceConstants.REASON.GENERIC);
            }
            return request.setVid(InventoryTypeService.toVid(transporter))
                    .setTransporterVid(InventoryTypeService.toVid(transporter))
                    .setTransporterHost(transporter)
                    .setIpAddress(transporter.getHost())
                    .setIsSourceWindows(!transporter.isLinuxTransporter())
                    // no sign-in: the commands run through the transporter
                    .setCredential(new CredentialDto());
        }
        ScanServer scanServer = getScanServer(scanServerId);
        return request.setIpAddress(scanServer.getHost())
                .setIsSourceWindows(scanServer.getPlatform() == CommonConstants.PLATFORM.WINDOWS)
                .setCredential(toCredentialDto(scanServer));
    }

    /**
     * Opens the disks of the recovery point (a savepoint of the backup) in a disk mount session; without one, of the
     * latest recovery point, which a recovery then recovers.
     */
    public OpenSessionResultDto createDiskMountSession(BackupObject backupObject, String savepointVid, String sourceVid,
                                                       CommonConstants.HvType hvType) throws RtsItemRecoveryServiceException, SavepointServiceException {
        Savepoint latest = savepointVid == null ? savepointService.selectSavepoint(null, backupObject, false).getSavepoint() : null;
        VirtualMountRequest request = new VirtualMountRequest()
                .setHvType(hvType != null ? hvType : backupObject.getHvType())
                .setType(ResourceConstants.TYPE.BACKUP_OBJECT)
                .setId(backupObject != null ? backupObject.getId() : InventoryTypeService.getIdFromVid(sourceVid))
                .setSpId(latest != null ? latest.getId() : InventoryTypeService.getIdFromVid(savepointVid))
                .setAsync(false);
        OpenResponse response = rtsItemRecoveryService.createDiskMountSession(request);
        return new OpenSessionResultDto()
                .setSessionUuid(response.getSessionUuid())
                .setOperationId(response.getOperationId());
    }

    /**
     * Mounts the selected disks of the disk mount session on the agent session's machine; the
     * sessions stay open for the scan (cleanup closes them).
     */
    public ScanServerDiskMountResponse mountDisks(String agentSessionUuid, String diskMountSessionUuid, String[] selectedDisks)
            throws RtsItemRecoveryServiceException {
        MountDisksRequestDto request = new MountDisksRequestDto()
                .setAgentSession(agentSessionUuid)
                .setDiskMountSession(diskMountSessionUuid)
                .setSelectedDisks(selectedDisks)
                .setSkipNotify(true)
                .setSkipHandleResponse(true);
        request.setAsync(false);
        return rtsItemRecoveryService.mountDisks(request);
    }

    /**
     * The mounted volumes to scan (path on the scan machine to the name of its disk). A quick scan
     * takes the system disk (the first disk of the recovery point) only, and gives null when it was
     * not mounted; a deep scan takes every mounted volume.
     */
    public Map<String, String> getDisksToScan(String agentSessionUuid, String diskMountSessionUuid,
                                              ScanServerDiskMountResponse response, JobOptions.SCAN_TYPE scanType) {
        Map<String, String> disksToScan = new LinkedHashMap<>();
        if (response == null || response.getDiskMountResponse() == null || response.getDiskMountResponse().getVolumes() == null) {
            return disksToScan;
        }
        List<String> volumes = response.getDiskMountResponse().getVolumes();
        VirtualMountDisk[] disks = getPreparedDisks(diskMountSessionUuid);
        Map<String, String> diskNameByMountPath = new LinkedHashMap<>();
        for (VirtualMountDisk disk : disks) {
            if (disk.getPartitions() != null) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition.getMountPath() != null) {
                        diskNameByMountPath.put(partition.getMountPath(), disk.getName() != null ? disk.getName() : disk.getUuid());
                    }
                }
            }
        }
        String systemDiskName = disks.length == 0 ? null : (disks[0].getName() != null ? disks[0].getName() : disks[0].getUuid());
        boolean quick = scanType == JobOptions.SCAN_TYPE.QUICK;
        List<String> driveLetters = getAssignedDriveLetters(response);
        for (int i = 0; i < volumes.size(); i++) {
            String volume = volumes.get(i);
            String diskName = diskNameByMountPath.getOrDefault(volume, volume);
            if (quick && !diskName.equals(systemDiskName)) {
                continue;
            }
            // a Windows volume given a drive letter is scanned through it (the script gives one
            // letter per volume, in volume order, when every volume got one)
            String path = driveLetters.size() == volumes.size() ? driveLetters.get(i) + ":\\" : volume;
            disksToScan.put(path, diskName);
        }
        if (quick && disksToScan.isEmpty()) {
            return null;
        }
        return disksToScan;
    }

    /**
     * Closes the disk mount sessions of the scan, and the agent sessions no other scan on the
     * scan server still uses.
     */
    public void cleanup(List<String> diskMountSessionUuids, List<String> agentSessionUuids, Long scanServerId) {
        if (diskMountSessionUuids != null) {
            for (String uuid : diskMountSessionUuids) {
                try {
                    Object context = ephemeralDataService.reclaim(RtsItemRecoveryService.SESSION_STORE, uuid);
                    if (context instanceof DiskMountSessionContext diskMountSessionContext) {
                        CloseContextRequest<DiskMountSessionContext> closeRequest = new CloseContextRequest<>();
                        closeRequest.setExplicitContext(diskMountSessionContext);
                        closeRequest.setForce(true);
                        diskMountSessionCloseOperation.run(closeRequest);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        Set<String> toClose = new HashSet<>(agentSessionUuids == null ? List.of() : agentSessionUuids);
        if (scanServerId != null) {
            synchronized (registeredScanServers) {
                RegisterScanServerObject registered = registeredScanServers.get(scanServerId);
                if (registered != null) {
                    int running = registered.getRunningCount() == null ? 0 : registered.getRunningCount();
                    if (running > 0 && registered.getAgentState() != RegisterScanServerObject.AGENT_STATE.UNINSTALL) {
                        // still in use by other scans on this server
                        toClose.remove(registered.getAgentSessionUuid());
                    } else {
                        if (registered.getAgentSessionUuid() != null) {
                            toClose.add(registered.getAgentSessionUuid());
                        }
                        registeredScanServers.remove(scanServerId);
                    }
                }
            }
        }
        for (String agentSessionUuid : toClose) {
            try {
                if (ephemeralDataService.get(RtsItemRecoveryService.SESSION_STORE, agentSessionUuid) != null) {
                    CloseRequest closeRequest = new CloseRequest();
                    closeRequest.setSessionUuid(agentSessionUuid).setForce(true);
                    rtsItemRecoveryService.closeAgentSession(closeRequest);
                }
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    // ---------------------------------------------------------------- scans

    /**
     * Scans the mounted volumes of each request with the antivirus running on the request's agent
     * machine, one request after the other.
     */
    public List<ScanDiskResponse> scanDisks(List<ScanDisksRequest> requests) {
        List<ScanDiskResponse> responses = new ArrayList<>();
        for (ScanDisksRequest request : requests) {
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                continue;
            }
            responses.add(scanDisks(request));
        }
        return responses;
    }

    /**
     * Scans the disks selected for a disk mount recovery on the scan server the malware detection
     * names (the default one: the transporter of the backup's repository), through an agent session
     * opened there and closed afterwards, before they are mounted on the recovery's target machine.
     * Malware found makes the mount fail with its reason (unless the malware detection asks to
     * continue); the operation reports the scan.
     */
    public void scanDisks(MountDisksRequestDto request, ItemRecoveryOperation operation) throws ScanServerServiceException {
        MalwareDetectionDto malwareDetection = request.getMalwareDetectionDto();
        String agentSession = null;
        operation.setStarted();
        StopListener stopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                Object operationRequest = operation.getRequest();
                return operationRequest instanceof RecoveryRequest recoveryRequest && recoveryRequest.isStop();
            }
        };
        try {
            DiskMountSessionContext diskMount = ephemeralDataService.get(RtsItemRecoveryService.SESSION_STORE, request.getDiskMountSession());
            agentSession = rtsItemRecoveryService.createAgentSession(createAgentRequest(InventoryTypeService.toVid(gr.get(BackupObject.class,
                    diskMount.getTargetId())), null, malwareDetection == null ? null : malwareDetection.getScanServerId(), null)).getSessionUuid();
            ScanServerDiskMountResponse mountResponse = mountDisks(agentSession, request.getDiskMountSession(), request.getSelectedDisks());
            if (mountResponse == null || mountResponse.getDiskMountResponse() == null || mountResponse.getDiskMountResponse().isFailed()) {
                String reason = mountResponse == null || mountResponse.getDiskMountResponse() == null
                        ? Lang.get("services.rts.error.disks.not.mount") : mountResponse.getDiskMountResponse().getReason();
                operation.setFailed().setReason(reason);
                request.setMalwareDetectionFailedReason(reason);
                return;
            }
            JobOptions.SCAN_TYPE scanType = malwareDetection == null || malwareDetection.getScanType() == null
                    ? JobOptions.SCAN_TYPE.DEEP : DtoHelperService.convertTo(JobOptions.SCAN_TYPE.class, malwareDetection.getScanType());
            Map<String, String> disks = getDisksToScan(agentSession, request.getDiskMountSession(), mountResponse, scanType);
            if (disks == null || disks.isEmpty()) {
                String reason = Lang.get("services.rts.error.disks.not.mount");
                operation.setFailed().setReason(reason);
                request.setMalwareDetectionFailedReason(reason);
                return;
            }
            ScanDiskResponse response = scanDisks(new ScanDisksRequest()
                    .setAgentSession(agentSession)
                    .setScanType(scanType)
                    .setScanTimeout(malwareDetection == null ? null : malwareDetection.getScanTimeout())
                    .setDisks(disks)
                    .setStopListener(stopListener));
            if (response.isFailed()) {
                operation.setFailed().setReason(response.getReason());
                boolean proceed = malwareDetection != null && malwareDetection.getAction() == MalwareDetectionDto.ACTION.CONTINUE;
                if (!proceed) {
                    request.setMalwareDetectionFailedReason(response.getReason());
                }
            } else {
                operation.setSucceeded();
            }
        } catch (ScanServerServiceException e) {
            operation.setFailed().setReason(e.getMessage());
            throw e;
        } catch (RtsItemRecoveryServiceException e) {
            operation.setFailed().setReason(e.getMessage());
            throw new ScanServerServiceException(e);
        } catch (Throwable t) {
            operation.setFailed().setReason(t.getMessage());
            throw new ScanServerServiceException(t);
        } finally {
            if (agentSession != null) {
                cleanup(null, List.of(agentSession), null);
            }
        }
    }

    /**
     * The disks of the scan log that the antivirus reported: those whose scanned path appears on
     * a line of the log naming a threat. When the log names no path, every scanned disk.
     */
    public Set<String> getInfectedDisksName(Map<String, String> disks, String scanLog, String avName) {
        Set<String> infected = new HashSet<>();
        if (disks == null) {
            return infected;
        }
        List<String> threatLines = getThreatLines(scanLog);
        for (Map.Entry<String, String> disk : disks.entrySet()) {
            String path = disk.getKey().toLowerCase();
            for (String line : threatLines) {
                if (line.toLowerCase().contains(path)) {
                    infected.add(disk.getValue());
                    break;
                }
            }
        }
        if (infected.isEmpty()) {
            infected.addAll(disks.values());
        }
        return infected;
    }

    /**
     * The scan log of an event: scan server, antivirus, the result and, when malware was found,
     * the lines of the antivirus output naming the threats.
     */
    public ScanDiskResponse.ScanLog createScanLog(Long scanServerId, ScanDiskResponse response, boolean isMalwareDetected) {
        ScanDiskResponse.ScanLog scanLog = new ScanDiskResponse.ScanLog()
                .setScanServerName(getScanServerNameById(scanServerId))
                .setAntivirusName(response.getAvName())
                .setDetail(response.getReason());
        if (isMalwareDetected) {
            scanLog.setInfectedFiles(getThreatLines(response.getScanLog()));
        }
        return scanLog;
    }

    /**
     * Raises the scan failure event of a backup, naming the scan server.
     */
    public void generateEventError351(Job job, EventError351.FAILED_REASON failedReason, Long scanServerId, String backupName) {
        alerter.alarmError(EventConstants.SOURCE.JOB,
                new EventError351(job, failedReason, getScanServerNameById(scanServerId), backupName));
    }

    // ---------------------------------------------------------------- internals

    private ScanDiskResponse scanDisks(ScanDisksRequest request) {
        ScanDiskResponse response = new ScanDiskResponse();
        response.setBackupName(request.getBackupName())
                .setJobObjectVid(request.getJobObjectVid())
                .setDisks(request.getDisks());
        StringBuilder log = new StringBuilder();
        try {
            AgentSessionContext context = ephemeralDataService.get(RtsItemRecoveryService.SESSION_STORE, request.getAgentSession());
            if (context == null || context.getHostInfo() == null) {
                return fail(response, ScanDiskResponse.SCAN_RESULT_TYPE.ERROR,
                        Lang.get("services.flr.error.no.session", request.getAgentSession()), log);
            }
            TestAntivirusAvailableResponse antivirus = scanServerHelperService.testAntivirusAvailable(request.getAgentSession());
            if (!antivirus.isSuccess() || antivirus.getAntivirusInfo() == null) {
                // no antivirus name: the scan server counts as not available
                return fail(response, ScanDiskResponse.SCAN_RESULT_TYPE.ERROR, antivirus.getReason(), log);
            }
            AntivirusInfo antivirusInfo = antivirus.getAntivirusInfo();
            response.setAvName(antivirusInfo.getName());
            AgentService agentService = context.isWindows() ? windowsAgentService : linuxAgentService;

            ScanDiskResponse.SCAN_RESULT_TYPE result = ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS;
            String reason = null;
            for (String path : request.getDisks().keySet()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                ExecuteCommandResponse commandResponse = agentService.runCommand(new AgentExecuteCommandRequest()
                        .setHostInfo(context.getHostInfo())
                        .setScriptPath(createScanCommand(antivirusInfo, path, context.isWindows()))
                        .setOutputStream(output)
                        .setStopListener(request.getStopListener())
                        .setTimeout(request.getScanTimeout()));
                log.append(output.toString(StandardCharsets.UTF_8));
                if (commandResponse == null) {
                    return fail(response, ScanDiskResponse.SCAN_RESULT_TYPE.ERROR,
                            ScanServerServiceConstants.REASON.CONNECTION_TIMEOUT.getDescription(), log);
                }
                if (commandResponse.isWaitTimedOut()) {
                    response.setTimeout(true);
                    return fail(response, ScanDiskResponse.SCAN_RESULT_TYPE.ERROR,
                            Lang.get("notification.error350.text", request.getBackupName(), request.getScanTimeout()), log);
                }
                if (commandResponse.isStopped()) {
                    return fail(response, ScanDiskResponse.SCAN_RESULT_TYPE.ERROR, Lang.get("activity.recovery.disk.mount.complete.title.stop"), log);
                }
                AntivirusExitCodeInfo exitCode = findExitCode(antivirusInfo, commandResponse.getExitCode());
                ScanDiskResponse.SCAN_RESULT_TYPE diskResult = toResultType(exitCode, commandResponse);
                if (severity(diskResult) > severity(result)) {
                    result = diskResult;
                    reason = exitCode != null ? exitCode.getDescription()
                            : antivirusInfo.getName() + ": " + commandResponse.getExitCode();
                }
            }
            response.setType(result).setScanLog(log.toString());
            if (result != ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS) {
                response.setFailed(true);
                response.setReason(reason);
            }
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return fail(response, ScanDiskResponse.SCAN_RESULT_TYPE.ERROR, t.getMessage(), log);
        }
    }

    private ScanDiskResponse fail(ScanDiskResponse response, ScanDiskResponse.SCAN_RESULT_TYPE type, String reason, StringBuilder log) {
        response.setType(type).setScanLog(log.toString());
        response.setFailed(true);
        response.setReason(reason);
        return response;
    }

    /**
     * The antivirus command line: its executable and parameters, then the path to scan.
     */
    private static String createScanCommand(AntivirusInfo antivirusInfo, String path, boolean windows) {
        String quote = windows ? "\"" : "'";
        StringBuilder command = new StringBuilder();
        command.append(quote).append(antivirusInfo.getExecutableFilePath()).append(quote);
        if (antivirusInfo.getCommandLineParameters() != null && !antivirusInfo.getCommandLineParameters().isBlank()) {
            command.append(' ').append(antivirusInfo.getCommandLineParameters().trim());
        }
        String scanPath = windows && path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
        command.append(' ').append(quote).append(scanPath).append(quote);
        return command.toString();
    }

    private static AntivirusExitCodeInfo findExitCode(AntivirusInfo antivirusInfo, Integer exitCode) {
        if (antivirusInfo.getExitCodes() == null || exitCode == null) {
            return null;
        }
        for (AntivirusExitCodeInfo info : antivirusInfo.getExitCodes()) {
            if (exitCode.equals(info.getValue())) {
                return info;
            }
        }
        return null;
    }

    /**
     * An exit code the configuration knows gives its type; an unknown one is a success when the
     * command succeeded, an error otherwise.
     */
    private static ScanDiskResponse.SCAN_RESULT_TYPE toResultType(AntivirusExitCodeInfo exitCode, ExecuteCommandResponse commandResponse) {
        if (exitCode != null && exitCode.getType() != null) {
            try {
                return ScanDiskResponse.SCAN_RESULT_TYPE.valueOf(exitCode.getType().trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                return ScanDiskResponse.SCAN_RESULT_TYPE.ERROR;
            }
        }
        return commandResponse.isOk() && Integer.valueOf(0).equals(commandResponse.getExitCode())
                ? ScanDiskResponse.SCAN_RESULT_TYPE.SUCCESS : ScanDiskResponse.SCAN_RESULT_TYPE.ERROR;
    }

    private static int severity(ScanDiskResponse.SCAN_RESULT_TYPE type) {
        switch (type) {
            case INFECTED:
                return 3;
            case ERROR:
                return 2;
            case WARNING:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Lines of an antivirus output that name a threat (ClamAV ends them with FOUND, Defender and
     * the others write "Threat" or "infected").
     */
    private static List<String> getThreatLines(String scanLog) {
        List<String> lines = new ArrayList<>();
        if (scanLog == null) {
            return lines;
        }
        for (String line : scanLog.split("\\r?\\n")) {
            String lower = line.toLowerCase();
            if (line.trim().endsWith("FOUND") || lower.contains("threat") || lower.contains("infected:")
                    || lower.contains("infection") || lower.contains("malware")) {
                if (!lower.contains("no threats") && !lower.contains("infected files: 0")) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    /**
     * Drive letters the mount script gave the mounted volumes (Windows), in volume order.
     */
    private static List<String> getAssignedDriveLetters(ScanServerDiskMountResponse response) {
        if (response.getExecuteScriptResponse() == null || response.getExecuteScriptResponse().getLog() == null) {
            return List.of();
        }
        String log = response.getExecuteScriptResponse().getLog().trim();
        if (log.isEmpty()) {
            return List.of();
        }
        return Arrays.stream(log.split(DRIVE_LETTER_SEPARATOR)).map(String::trim)
                .filter(letter -> letter.length() == 1 && Character.isLetter(letter.charAt(0))).toList();
    }

    private VirtualMountDisk[] getPreparedDisks(String diskMountSessionUuid) {
        Object context = ephemeralDataService.get(RtsItemRecoveryService.SESSION_STORE, diskMountSessionUuid);
        if (context instanceof DiskMountSessionContext diskMountSessionContext) {
            synchronized (diskMountSessionContext.getLOCK()) {
                for (ItemRecoveryOperation operation : diskMountSessionContext.getOperations().values()) {
                    Object result = operation.getResult();
                    if (result instanceof PrepareDisksResponse prepareDisksResponse && prepareDisksResponse.getObjects() != null) {
                        return prepareDisksResponse.getObjects();
                    }
                }
            }
        }
        return new VirtualMountDisk[0];
    }

    private ScanServer getScanServer(Long scanServerId) throws ScanServerServiceException {
        ScanServer scanServer = scanServerId == null ? null : gr.get(ScanServer.class, scanServerId);
        if (scanServer == null) {
            throw new ScanServerServiceException(ScanServerServiceConstants.REASON.GENERIC);
        }
        return scanServer;
    }

    /**
     * The sign-in of the scan server: its stored credential, or its own user name and password.
     */
    private CredentialDto toCredentialDto(ScanServer scanServer) {
        if (scanServer.getCredentialId() != null) {
            Credential credential = gr.get(Credential.class, scanServer.getCredentialId());
            if (credential != null) {
                return new CredentialDto()
                        .setId(credential.getId())
                        .setName(credential.getName())
                        .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                        .setUsername(credential.getUsername())
                        .setPassword(credential.getPassword());
            }
        }
        return new CredentialDto()
                .setType(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, scanServer.getType()))
                .setUsername(scanServer.getUsername())
                .setPassword(scanServer.getPassword());
    }
}
