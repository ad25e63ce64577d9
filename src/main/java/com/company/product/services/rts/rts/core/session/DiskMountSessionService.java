package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.recovery.call.MountDisksRequestDto;
import com.company.product.api.services.recovery.call.PrepareDisksResponse;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.DiskMountResponse;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DiskMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Disk mount sessions: the disks of a recovery point are prepared (their layout read through the
 * universal plugin, with the backup, recovery point and repository transporter locked), then the
 * disks the user selects are mounted on the machine of an agent session, which gets their volumes.
 * The plugin's mount sessions of each disk mount session (the prepared one and the one on the agent's
 * machine) are kept here until the session closes.
 */
@Service
public class DiskMountSessionService extends CommonSessionService {

    private static final LockOwner LOCK_OWNER = LockOwner.create("Disk mount session service");

    @Autowired
    private PluginService pluginService;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    private final Map<String, VirtualMountSession> mountSessions = new ConcurrentHashMap<>();
    private final Map<String, VirtualMountOpenResult> openResults = new ConcurrentHashMap<>();
    private final Map<String, CreateRestoreFromBackupSessionRequest> requests = new ConcurrentHashMap<>();
    private final Map<String, VirtualMountSession> agentMountSessions = new ConcurrentHashMap<>();

    /**
     * Reads the disks of the session's recovery point; the operation's result is a
     * PrepareDisksResponse with them, and the session becomes ACTIVE.
     */
    public void prepareDisks(DiskMountSessionContext context, ItemRecoveryOperation operation) throws RtsItemRecoveryServiceException {
        synchronized (context.getLOCK()) {
            operation.setStarted();
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
        }
        VirtualMountSession session = null;
        try {
            BackupObject backupObject = gr.get(BackupObject.class, context.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }
            Savepoint savepoint = gr.get(Savepoint.class, context.getSpId());
            if (Objects.isNull(savepoint)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
            }
            BackupRepository repository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);
            lockResources(context, repository.getTransporterHost().getId(), null, backupObject, savepoint, LOCK_OWNER);

            CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
                    PluginDtoHelperService.toPluginType(gr, repository, false), backupObject.getUuid(), savepoint.getUuid());
            request.setSessionUuid(context.getUuid());
            request.setSourceType(BackupDiscoveryUtils.toPluginType(backupObject.getSourceType()));

            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                    new PluginLogServiceImpl(alerter, alerterDump));
            session = plugin.getRepositoryService().createVirtualMountSession(request,
                    PluginDtoHelperService.toPluginType(gr, repository.getTransporterHost()));
            if (session == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
            }
            VirtualMountOpenResult result = session.open(new Request());
            VirtualMountDisk[] disks = result == null || result.getDisks() == null ? new VirtualMountDisk[0] : result.getDisks();

            synchronized (context.getLOCK()) {
                if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.session.not.active", context.getUuid()));
                }
                mountSessions.put(context.getUuid(), session);
                openResults.put(context.getUuid(), result == null ? new VirtualMountOpenResult(disks, null) : result);
                requests.put(context.getUuid(), request);
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                operation.setResult(new PrepareDisksResponse(disks)).setFound(disks.length).setSucceeded();
            }
        } catch (Throwable t) {
            if (session != null) {
                try {
                    session.close();
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            unlockResources(context);
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                operation.setFailed().setReason(Utils.getMessage(t));
            }
            throw t instanceof RtsItemRecoveryServiceException e ? e : new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Mounts the selected disks (all prepared disks when none is selected) on the agent session's
     * machine; the response holds the mount paths of their partitions, or the failure.
     */
    public DiskMountResponse mountDisks(DiskMountSessionContext context, AgentSessionContext agentContext,
                                       ItemProgressListener progressListener, MountDisksRequestDto request) {
        VirtualMountOpenResult prepared = openResults.get(context.getUuid());
        if (prepared == null || !AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(context.getState())) {
            return new DiskMountResponse(true, Lang.get("services.flr.error.session.not.active", context.getUuid()));
        }
        if (agentContext == null || agentContext.getHostInfo() == null) {
            return new DiskMountResponse(true, getConnectionErrorMessage(context, agentContext, "services.rts.diskmount.connection.was.lost"));
        }
        VirtualMountOpenResult mounted;
        try {
            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                    new PluginLogServiceImpl(alerter, alerterDump));
            VirtualMountSession session = plugin.getRepositoryService().createVirtualMountSession(requests.get(context.getUuid()),
                    RtsUtils.createTransporterHostInfo(agentContext.getHostInfo()));
            if (session == null) {
                return new DiskMountResponse(true, Lang.get("services.flr.error.no.session.created"));
            }
            agentMountSessions.put(context.getUuid(), session);
            mounted = session.open(new Request());
        } catch (Throwable t) {
            return new DiskMountResponse(true, Utils.getMessage(t));
        }
        List<String> selected = request.getSelectedDisks() == null ? List.of()
                : Arrays.stream(request.getSelectedDisks()).filter(Objects::nonNull).toList();
        List<String> volumes = new ArrayList<>();
        VirtualMountDisk[] disks = mounted == null || mounted.getDisks() == null ? new VirtualMountDisk[0] : mounted.getDisks();
        int done = 0;
        for (VirtualMountDisk disk : disks) {
            if (!selected.isEmpty() && !selected.contains(disk.getUuid())) {
                continue;
            }
            if (disk.getPartitions() != null) {
                for (VirtualMountPartition partition : disk.getPartitions()) {
                    if (partition.getMountPath() != null && !partition.getMountPath().isEmpty()) {
                        volumes.add(partition.getMountPath());
                    }
                }
            }
            done++;
            if (progressListener != null) {
                progressListener.report(volumes.size(), (int) (done * 1000L / Math.max(1, disks.length)));
            }
        }
        if (volumes.isEmpty()) {
            return new DiskMountResponse(true, Lang.get("services.rts.error.disks.not.mount"));
        }
        DiskMountResponse response = new DiskMountResponse(volumes);
        response.setSessionUuid(context.getUuid());
        return response;
    }

    /**
     * The message of a lost connection to the machine of the agent session (its address), under
     * the given message key.
     */
    public String getConnectionErrorMessage(DiskMountSessionContext context, AgentSessionContext agentContext, String messageKey) {
        String host = agentContext == null ? null
                : agentContext.getHostInfo() != null ? agentContext.getHostInfo().getHost() : agentContext.getIpAddress();
        return Lang.get(messageKey, host == null ? Lang.get("common.na") : host, context.getUuid());
    }

    /**
     * Unmounts the recovery point (from the agent's machine too) and releases the session's locks.
     */
    public void closeSession(DiskMountSessionContext context) {
        VirtualMountSession session;
        VirtualMountSession agentSession;
        synchronized (context.getLOCK()) {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            session = mountSessions.remove(context.getUuid());
            agentSession = agentMountSessions.remove(context.getUuid());
            openResults.remove(context.getUuid());
            requests.remove(context.getUuid());
        }
        try {
            if (agentSession != null) {
                agentSession.close();
            }
            if (session != null) {
                session.close();
            }
        } finally {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            unlockResources(context);
        }
    }
}
