/*
 * Mounts the disks named in a mount request onto an existing agent session, keeps the mount alive
 * for a configured time while probing the transporter, then closes both sessions and emits start
 * and completion events. run either queues doMount on the task executor or calls it directly.
 * doMount first uses prepareData to load the agent and disk-mount contexts from ephemeral data,
 * register an operation and build forced synchronous close requests. It then mounts, assigns
 * letters and passes control to handleResponse, which waits, cleans up and reports. The operation
 * stored in the agent context is shared by these steps, and its stop flag is polled throughout.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.scanserver.dto.MalwareDetectionDto;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.call.ExpandCloseContextRequest;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.AssignLettersRequest;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;
import com.company.product.services.rts.rts.core.call.ScanServerDiskMountResponse;
import com.company.product.services.rts.rts.core.events.DiskMountCompletedEvent;
import com.company.product.services.rts.rts.core.events.DiskMountStartedEvent;
import com.company.product.services.rts.rts.core.events.dto.AgentSessionRequestDto;
import com.company.product.services.rts.rts.core.events.dto.DiskMountRequestDto;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.rts.core.model.ScanServerSessionContext;
import com.company.product.services.rts.rts.core.session.DiskMountSessionService;
import com.company.product.services.rts.util.ExecuteScriptResponse;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.Utils;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Spring singleton, so the injected operations and services are shared by every mount request;
 * per-request state lives only in locals and in the contexts fetched from ephemeral data.
 */
@Component
public class DiskMountRecoveryOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private AssignLettersOperation assignLettersOperation;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private DiskMountSessionService diskMountSessionService;

    @Autowired
    private DiskMountSessionCloseOperation diskMountSessionCloseOperation;
    @Autowired
    private PluginService pluginService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Wait-loop step in milliseconds; each sleep adds exactly this amount to both the elapsed time
     * and the time since the last probe, so time spent inside a probe call is not counted.
     */
    private static final long DISK_MOUNT_DELAY = 1000L;

    // the interval between TRANSPORTER_PROBE requests
    private static final long PING_TIMEOUT_DURATION = 300000L;

    // the number of unsuccessful TRANSPORTER_PROBE responses before disconnection
    private static final int PING_TIMEOUT_QUANTITY = 3;

    /**
     * Returns null for asynchronous requests, because only the synchronous branch assigns the
     * response. In that case failures reach only the alerter, never the caller. In the synchronous
     * case anything doMount lets escape is wrapped in RtsItemRecoveryServiceException.
     */
    public ScanServerDiskMountResponse run(MountDisksRequestDto request) throws RtsItemRecoveryServiceException {

        ScanServerDiskMountResponse response = null;

        try {

            if (request.isAsync()) {
                // The queued closure captures the request and runs doMount later on an executor
                // thread, so the sessions are looked up at that time rather than now.
                taskExecutorService.queue(
                        Lang.get("services.rts.recovery.task"), BasicAccountInfo.create(),
                        factory -> {
                            try {
                                doMount(request);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                        });
            } else {
                response = doMount(request);
            }
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }

        return response;
    }

    /**
     * Creates a fresh universal plugin instance on every call; handleResponse calls it once per
     * wait and reuses the returned service for all probes.
     */
    private TransporterService createTransporterService() throws PluginServiceException {
        UniversalPlugin universalPlugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                new PluginLogServiceImpl(alerter, alerterDump));
        return universalPlugin.getTransporterService();
    }

    /**
     * Always returns a response object, never throws. Its fields stay unset when the operation is
     * interrupted before mounting, and only the mount response is set when the mount fails and
     * handling is skipped.
     */
    private ScanServerDiskMountResponse doMount(MountDisksRequestDto request) {

        ScanServerDiskMountResponse scanServerDiskMountResponse = new ScanServerDiskMountResponse();

        ExpandCloseContextRequest expandCloseContextRequest = new ExpandCloseContextRequest();
        ScanServerSessionContext scanServerSessionContext = new ScanServerSessionContext();

        // since THIS may be either SYNC or ASYNC OPERATION - prepare session contexts (sync)

        prepareData(request, scanServerSessionContext, expandCloseContextRequest, null);

        // Both contexts may be null when prepareData did not find the sessions; the null agent
        // context then yields no operation and the check below aborts.
        AgentSessionContext context = scanServerSessionContext.getAgentSessionContext();
        DiskMountSessionContext diskMountSessionContext = scanServerSessionContext.getDiskMountSessionContext();
        // Takes the first operation registered in the agent context, which prepareData has just
        // put there or found already present.
        ItemRecoveryOperation operation = getOperation(context).isPresent() ? getOperation(context).get() : null;
        DiskMountResponse response = null;

        // handle malware

        String malwareDetectionFailedReason = request.getMalwareDetectionFailedReason();
        // When set, this flag makes the method skip two things: the letter assignment after a
        // failed mount, and the wait-and-report phase after any mount.
        boolean skipHandleResponse = request.isSkipHandleResponse();

        try {

            // NO AGENT INFO available, malware detection failed or stop requested - interrupt operation

            if (malwareDetectionFailedReason != null || operation == null || operation.getRequest().isStop()) {
                // The message is chosen in a fixed order. A missing operation wins, then a stop
                // request, then the malware reason. So a stopped operation with a malware failure
                // reports the stop message.
                throw new RtsItemRecoveryServiceException(operation == null
                        ? Lang.get("services.agent.was.uninstalled")
                        : operation.getRequest().isStop()
                        ? Lang.get("activity.recovery.disk.mount.complete.title.stop")
                        : malwareDetectionFailedReason);
            }

            // operation is STARTED

            operation.setStarted();

            // recovery in progress BEFORE disk mount is done

            diskMountSessionContext.setRecoveryInProgress(true);

            // request DISK MOUNT
            response = diskMountSessionService.mountDisks(
                    diskMountSessionContext,
                    context,
                    null,
                    request);

            // log the disk mount response

            alerter.l7info("services.rts.diskmount.response", response);

            // if response is not ok and response handling is skipped - DO NOT TRY any more operations

            if (response.isFailed() && skipHandleResponse) {
                // Returns with only the mount response set; no script runs, and no cleanup or
                // completion event happens on this path.
                return scanServerDiskMountResponse.setDiskMountResponse(response);
            }

            // EXECUTE MOUNT SCRIPT

            ExecuteScriptResponse executeScriptResponse = assignLettersOperation.run(
                    new AssignLettersRequest(
                            context,
                            response.getVolumes(),
                            context.getCredential().getUsername() == null));

            // Set before handleResponse so the caller gets both responses even when the wait below
            // later marks the mount response failed.
            scanServerDiskMountResponse
                    .setDiskMountResponse(response)
                    .setExecuteScriptResponse(executeScriptResponse);

            // HANDLE RESPONSE unless skipped

            if (!skipHandleResponse) {
                // Blocks the calling thread for the whole mount lifetime, up to the configured
                // timeout, before doMount returns.
                handleResponse(response, scanServerSessionContext, expandCloseContextRequest, operation);
            }

        } catch (Throwable t) {

            // Catches both the deliberate interruption above and any failure from mounting, letter
            // assignment or handleResponse.
            alerter.error(t);

            // SEND NOTIFICATION UNLESS SKIP

            if (!request.isSkipNotify()) {

                // Sessions are closed before the failure event is sent. If prepareData returned
                // early, the close requests were never set; the close operations then fail, and
                // cleanup only logs that.
                cleanup(expandCloseContextRequest.getDiskMountCloseRequest(), expandCloseContextRequest.getAgentCloseRequest());

                // The status is STOPPED when a stop was requested and FAILED otherwise. The reason
                // comes from getReason, with the mount response reason used only if the mount call
                // returned before the failure.
                notifyOnCompletion(
                        diskMountSessionContext,
                        operation != null && operation.getRequest().isStop()
                                ? FlrConstants.OPERATION_STATUS.STOPPED
                                : FlrConstants.OPERATION_STATUS.FAILED,
                        operation != null ? operation.getId() : null,
                        getReason(
                                response != null ? response.getReason() : null,
                                malwareDetectionFailedReason,
                                operation,
                                t));
            }
        }
        // Reached after a normal run or after a handled failure; the caught exception is not
        // rethrown.
        return scanServerDiskMountResponse;
    }

    /**
     * Holds a successful mount open and then always closes both sessions and reports completion.
     * The response may be flipped to failed here when the transporter stops answering.
     */
    private void handleResponse(
            RecoveryResponse response,
            ScanServerSessionContext scanServerSessionContext,
            ExpandCloseContextRequest expandCloseContextRequest,
            ItemRecoveryOperation operation) throws PluginServiceException, GenericException {

        AgentSessionContext context = scanServerSessionContext.getAgentSessionContext();
        DiskMountSessionContext diskMountSessionContext = scanServerSessionContext.getDiskMountSessionContext();
        // Records an interrupt seen during the wait so it can be restored only after cleanup and
        // notification have run.
        boolean interrupted = false;

        // A failed mount skips the wait entirely and goes straight to cleanup and a FAILED event.
        if (!response.isFailed()) {

            TransporterHostInfo transporterHostInfo = RtsUtils.createTransporterHostInfo(context.getHostInfo());
            TransporterService transporterService = createTransporterService();

            // Setting is in minutes; the default of 12 * 60 = 720 minutes gives 720 * 60000 =
            // 43,200,000 ms. Multiplying by a long literal keeps the product in long arithmetic.
            long diskMountWaitTimeoutMs = settingsService.getIntegerValue("system.uor.operation.timeout.minutes", 12 * 60) * 60000L;

            // Counts only slept time, so each loop iteration without a probe adds 1000 ms.
            long spent = 0;

            // Sleep time since the last probe, and the number of consecutive probes that reported
            // the transporter unavailable.
            long currentPingDuration = 0L;
            int currentPingQuantity = 0;

            // The mount is held here until a stop request, a lost transporter, an interrupt or the timeout.
            // Running out the time leaves the response not failed, so it ends as COMPLETED.
            while (spent < diskMountWaitTimeoutMs) {

                try {
                    // Checked once per second; breaking here leaves the response not failed, so
                    // the completion event below becomes STOPPED.
                    if (operation.getRequest().isStop()) {
                        break;
                    }

                    // if there's no successful communication with transporter for a while - fail the operation
                    if (currentPingDuration >= PING_TIMEOUT_DURATION) {
                        // A probe happens only after 300000 ms of sleeping since the last one,
                        // that is every 300 iterations.
                        ProbeTransporterResponse probeTransporterResponse = transporterService.probeTransporter(ProbeTransporterRequest.builder().transporter(transporterHostInfo).build());
                        // A single available answer resets both counters, so only consecutive
                        // failures count.
                        if (probeTransporterResponse.isAvailable()) {
                            currentPingDuration = 0L;
                            currentPingQuantity = 0;
                        } else {
                            // Failures 1 to 3 just restart the 300000 ms window via continue. The
                            // 4th consecutive failure exceeds the quantity and fails the mount.
                            // That is about 1,200,000 ms of sleeping after the last good answer.
                            currentPingQuantity++;
                            currentPingDuration = 0L;
                            if (currentPingQuantity <= PING_TIMEOUT_QUANTITY) {
                                continue;
                            }
                            // Marking the shared response failed makes the reporting below emit
                            // FAILED with the connection-lost message.
                            response.setFailed(true);
                            response.setReason(diskMountSessionService.getConnectionErrorMessage(
                                    diskMountSessionContext,
                                    context,
                                    "services.rts.diskmount.connection.was.lost"));
                            break;
                        }
                    }

                    // An interrupted sleep ends the wait; the thread's interrupt status is restored
                    // after the cleanup, so the close is not cut short by it.
                    Thread.sleep(DISK_MOUNT_DELAY);

                    spent += DISK_MOUNT_DELAY;
                    currentPingDuration += DISK_MOUNT_DELAY;
                } catch (InterruptedException e) {
                    // The interrupt flag is cleared by the exception; it is put back at the end of
                    // this method.
                    interrupted = true;
                    break;
                }
            }
        }

        // Runs on every path through this method, after the wait ends or immediately for a failed
        // mount; both requests are forced, so the in-progress flag set in doMount does not block
        // the close.
        cleanup(expandCloseContextRequest.getDiskMountCloseRequest(), expandCloseContextRequest.getAgentCloseRequest());

        // Read after cleanup, so a stop requested during the close still turns a successful run
        // into STOPPED.
        boolean wasStopped = operation.getRequest().isStop();

        if (response.isFailed()) {

            // The operation takes the response reason, which is the mount failure reason or the
            // connection-lost message set in the loop.
            operation.setFailed().setReason(response.getReason());

            notifyOnCompletion(diskMountSessionContext, FlrConstants.OPERATION_STATUS.FAILED, operation.getId(), operation.getReason());

        } else {

            // A stopped run is still marked succeeded on the operation; only the event status
            // distinguishes STOPPED from COMPLETED.
            operation.setSucceeded();

            notifyOnCompletion(diskMountSessionContext, wasStopped
                    ? FlrConstants.OPERATION_STATUS.STOPPED
                    : FlrConstants.OPERATION_STATUS.COMPLETED, operation.getId(), operation.getReason());
        }

        if (interrupted) {
            // Restores the interrupt status so callers further up can see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Picks the failure text by precedence: malware reason first, then the response reason, then
     * the operation reason, then the exception description. Example: a response reason and a
     * malware reason both set gives the malware reason.
     */
    public String getReason(
            String responseReason,
            String malwareDetectionFailedReason,
            ItemRecoveryOperation operation,
            Throwable t) {

        // The operation reason is used only when the response gave none; a null operation leaves
        // the reason null.
        String reason = responseReason == null ? operation != null ? operation.getReason() : null : responseReason;

        if (malwareDetectionFailedReason != null) {
            reason = malwareDetectionFailedReason;
        }

        if (reason == null) {
            // Last resort so the completion event always carries some description of the caught
            // throwable.
            reason = Utils.getDescription(t);
        }

        return reason;
    }

    /**
     * Fills the two session contexts into the holder and the two close requests into the close
     * holder; doMount passes a null operation.
     */
    public void prepareData (
            MountDisksRequestDto request,
            ScanServerSessionContext scanServerSessionContext,
            ExpandCloseContextRequest expandCloseContextRequest,
            ItemRecoveryOperation operation) {

        // Start notification defaults to on and is turned off when an operation already exists or
        // the request skips notification.
        boolean needNotifyOnstart = true;

        // OBTAIN AGENT SESSION CONTEXT

        AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getAgentSession());

        // OBTAIN DISK MOUNT SESSION CONTEXT

        DiskMountSessionContext diskMountSessionContext = (DiskMountSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", request.getDiskMountSession());

        // Stored even when null, so the caller sees which lookup failed.
        scanServerSessionContext.setAgentSessionContext(context).setDiskMountSessionContext(diskMountSessionContext);

        // Leaves the close requests unset and sends no start event when either session is missing.
        if (context == null || diskMountSessionContext == null) {
            return;
        }

        // reuse an operation already attached to the agent session, otherwise create a new one

        if (operation == null) {

            // An existing operation is reused without a new start event; the local stays null, so
            // nothing is put into the map again and notifyOnStart is never reached with a null
            // operation.
            if (getOperation(context).isPresent()) {
                needNotifyOnstart = false;
            } else {
                // A new operation is registered through the put below, which is how doMount later
                // finds it with getOperation.
                operation = new ItemRecoveryOperation(false).setRequest(new RecoveryRequest());
                needNotifyOnstart = !request.isSkipNotify();
            }
        }

        if (operation != null) {
            context.getOperations().put(operation.getId(), operation);
        }

        // Forced and synchronous, so cleanup closes the disk-mount session on the calling thread
        // even while a recovery is marked in progress.
        CloseContextRequest diskMountCloseRequest =
                (CloseContextRequest) new CloseContextRequest()
                        .setExplicitContext(diskMountSessionContext)
                        .setAccountInfo(BasicAccountInfo.create())
                        .setForce(true).setAsync(false);

        CloseContextRequest agentCloseRequest =
                (CloseContextRequest) new CloseContextRequest()
                        .setExplicitContext(context)
                        .setAccountInfo(BasicAccountInfo.create())
                        .setForce(true).setAsync(false);

        expandCloseContextRequest
                .setAgentCloseRequest(agentCloseRequest)
                .setDiskMountCloseRequest(diskMountCloseRequest);

        // SEND NOTIFICATION

        if (needNotifyOnstart) {

            // Runs only when a new operation was created here, so operation is not null at this
            // point.
            notifyOnStart(
                    operation.getId(),
                    context,
                    diskMountSessionContext,
                    request.getSelectedDisks(),
                    request.getMalwareDetectionDto());
        }
    }

    /**
     * Returns the first value the operations map yields; empty when the context is null or has no
     * operations.
     */
    private Optional<ItemRecoveryOperation> getOperation(AgentSessionContext context) {
        return context != null ? context.getOperations().values().stream().findFirst() : Optional.empty();
    }

    /**
     * The disk-mount session is closed before the agent session. Each close has its own try, so a
     * failure in the first still lets the second run.
     */
    private void cleanup(CloseContextRequest diskMountCloseRequest, CloseContextRequest agentCloseRequest) {

        try {
            diskMountSessionCloseOperation.run(diskMountCloseRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }

        try {
            agentSessionCloseOperation.run(agentCloseRequest);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Failures while building or sending the start event are logged and never stop prepareData.
     */
    private void notifyOnStart(
            String operationUuid,
            AgentSessionContext agentContext,
            DiskMountSessionContext diskMountContext,
            String[] selectedDisks,
            MalwareDetectionDto malwareDetectionDto) {

        try {
            alerter.eventInfo(
                    EventConstants.SOURCE.RTS,
                    new DiskMountStartedEvent(
                            agentContext.getUuid(),
                            diskMountContext.getUuid(),
                            operationUuid,
                            new SessionRequestDto()
                                    .setHvType(diskMountContext.getHvType())
                                    .setTargetType(diskMountContext.getTargetType())
                                    .setTargetId(diskMountContext.getTargetId())
                                    .setSavePointId(diskMountContext.getSpId())
                                    .setAppType(FlrConstants.APP_TYPE.NONE)
                                    .setOlrSupport(false),
                            new AgentSessionRequestDto()
                                    .setCredentialDto(agentContext.getCredential())
                                    .setInstance(agentContext.getInstance())
                                    .setVid(agentContext.getVid())
                                    .setTransporterVid(agentContext.getTransporterVid())
                                    .setIpAddress(agentContext.getIpAddress())
                                    .setPort(agentContext.getPort()),
                            new DiskMountRequestDto()
                                    .setSelectedDisks(selectedDisks)
                                    .setMalwareDetectionDto(malwareDetectionDto),
                            getTargetName(agentContext)
                    )
            );
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Uses the inventory object's name when it exists and is non-empty; otherwise falls back to
     * the agent's IP address.
     */
    private String getTargetName(AgentSessionContext agentContext) {
        String name = agentContext.getIpAddress();
        Identifiable target = (Identifiable) InventoryUtils.get(gr, agentContext.getVid());
        if (Objects.nonNull(target) && !StringUtils.isEmpty(target.getName())) {
            name = target.getName();
        }
        return name;
    }

    /**
     * The event severity is ERROR only for FAILED, and INFO for STOPPED and COMPLETED. Any failure
     * while resolving the target object or sending the event is logged, and the event is dropped.
     */
    private void notifyOnCompletion(
            DiskMountSessionContext diskMountSessionContext,
            FlrConstants.OPERATION_STATUS operationStatus,
            String operationUuid,
            String reason) {
        try {
            BackupObject targetBackupObject = (BackupObject) InventoryUtils.getExisting(gr, InventoryTypeService.toVid(diskMountSessionContext.getTargetType(), Long.valueOf(diskMountSessionContext.getTargetId())));

            alerter.event(
                    operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.RTS,
                    new DiskMountCompletedEvent(
                                    operationUuid,
                                    operationStatus,
                                    reason,
                                    targetBackupObject.getName()
                    ));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
