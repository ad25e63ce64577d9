/*
 * Mounts a recovery point's disks for an agent session through the universal plugin, and unmounts
 * them again, keeping progress on the shared VirtualMountSessionContext. openVirtualMountSession
 * finds the backup and recovery point and locks them together with the repository's transporter
 * host. It then creates and opens the plugin's virtual mount session, and only after that stores
 * the session and a name resolver on the context. closeVirtualMountSession later closes that
 * stored session, marks the context CLOSED and unlocks. In open, state and operation changes are
 * made under the context's LOCK so that a close made meanwhile is noticed, and newResolver turns
 * the open result into the disk and partition names.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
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
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Opens and closes virtual mount sessions: the disks of a recovery point are mounted, through the
 * universal plugin, on the machine of the agent session, with the backup, recovery point and
 * repository transporter locked while mounted. Disks and partitions get the names the user sees
 * ("Disk 1", "Volume 1") in the session's name resolver.
 */
@Service
public class VirtualMountSessionService extends CommonSessionService {

    /**
     * Owner under which openVirtualMountSession takes its locks on the backup, recovery point and
     * transporter host; unlockResources(context) releases them without being given this owner.
     */
    private static final LockOwner LOCK_OWNER = LockOwner.create("Virtual mount session service");

    @Autowired
    private PluginService pluginService;

    /**
     * Given, together with alerter, to the PluginLogServiceImpl that the universal plugin instance
     * is created with.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    /**
     * Mounts the recovery point of the virtual mount context on the agent's machine; the context
     * becomes ACTIVE and the operation's result is the open result (disks and found databases).
     */
    public void openVirtualMountSession(AgentSessionContext agentContext, VirtualMountSessionContext context,
                                        ItemRecoveryOperation operation) throws RtsItemRecoveryServiceException {
        // The operation is marked started and the context OPENING under the context lock before
        // any lookup; later the state becomes ACTIVE or CLOSED, also under this lock.
        synchronized (context.getLOCK()) {
            operation.setStarted();
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
        }
        // Declared outside the try so the catch block can close a session that was created before
        // a later step failed.
        VirtualMountSession session = null;
        try {
            // A missing backup or recovery point fails before any lock is taken; the catch block
            // still calls unlockResources and marks the context CLOSED.
            BackupObject backupObject = gr.get(BackupObject.class, context.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }
            Savepoint savepoint = gr.get(Savepoint.class, context.getSpId());
            if (Objects.isNull(savepoint)) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
            }
            BackupRepository repository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);
            // Locks are taken before the plugin is asked to mount. From here they stay held until
            // the early CLOSED return, the catch block or closeVirtualMountSession releases them.
            lockResources(context, repository.getTransporterHost().getId(), null, backupObject, savepoint, LOCK_OWNER);

            CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
                    PluginDtoHelperService.toPluginType(gr, repository, false), backupObject.getUuid(), savepoint.getUuid());
            request.setSessionUuid(context.getUuid());
            request.setSourceType(BackupDiscoveryUtils.toPluginType(backupObject.getSourceType()));

            // Disks are mounted on the agent's host when the agent context has host info,
            // otherwise on the repository's transporter host; the log line below allows for a null
            // mountHost.
            TransporterHostInfo mountHost = agentContext.getHostInfo() != null
                    ? RtsUtils.createTransporterHostInfo(agentContext.getHostInfo())
                    : PluginDtoHelperService.toPluginType(gr, repository.getTransporterHost());
            alerter.l7info("services.flr.opening.backup.session", context.getUuid(), backupObject.getName(), savepoint.getUuid(),
                    repository.getName(), repository.getUuid(), repository.getTransporterHost().getHost(), mountHost == null ? null : mountHost.getHost());

            UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL,
                    new PluginLogServiceImpl(alerter, alerterDump));
            // A null session, or an open result whose disk array is null or empty, becomes an
            // exception, so the catch closes whatever was created and releases the locks.
            session = plugin.getRepositoryService().createVirtualMountSession(request, mountHost);
            if (session == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
            }
            VirtualMountOpenResult result = session.open(new Request());
            if (result == null || result.getDisks() == null || result.getDisks().length == 0) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"));
            }

            // closeVirtualMountSession only closes the session stored on the context, and this one
            // is not stored yet. So if the context was CLOSED meanwhile, this method must unmount,
            // unlock and fail the operation itself, returning without an exception.
            synchronized (context.getLOCK()) {
                if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(context.getState())) {
                    session.close();
                    unlockResources(context);
                    operation.setFailed().setReason(Lang.get("services.flr.error.session.state.is.not.active"));
                    return;
                }
                // Session, resolver and ACTIVE state are set together. The operation is registered
                // by id so later status and result calls find it, and its found count is the
                // number of databases, 0 when that array is null.
                context.setVirtualMountSession(session);
                context.setResolver(newResolver(result))
                        .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
                context.getOperations().put(operation.getId(), operation);
                operation.setResult(result)
                        .setFound(result.getDatabases() == null ? 0 : result.getDatabases().length)
                        .setSucceeded();
            }
        } catch (Throwable t) {
            // A failure while closing is only logged, so the locks are still released and the
            // original failure is the one rethrown.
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
            // Any Throwable, Errors included, leaves as an RtsItemRecoveryServiceException; one
            // that already is one is rethrown unchanged.
            throw t instanceof RtsItemRecoveryServiceException e ? e : new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Unmounts the recovery point of the agent session's virtual mount session (if it has one) and
     * releases its locks.
     */
    public void closeVirtualMountSession(AgentSessionContext agentContext) {
        // An agent session without a mount context needs nothing. A second call after a close
        // finds a null session and only repeats the CLOSED state and the unlock.
        VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
        if (context == null) {
            return;
        }
        // The finally block makes sure that a failing session.close() still clears the session,
        // marks the context CLOSED and releases the locks before the exception propagates.
        try {
            VirtualMountSession session = context.getVirtualMountSession();
            if (session != null) {
                session.close();
            }
        } finally {
            context.setVirtualMountSession(null);
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            unlockResources(context);
        }
    }

    /**
     * Disks are named "Disk 1", "Disk 2"... in mount order, their partitions "Volume 1"... (the
     * label when the partition has one).
     */
    static FilesystemObjectNameResolverImpl newResolver(VirtualMountOpenResult result) {
        // Worked example: disk A with one partition labelled "System" and one unlabelled, and disk
        // B with no partitions, gives "Disk 1"/"System", "Disk 1"/"Volume 2" and the device "Disk
        // 2".
        FilesystemObjectNameResolverImpl resolver = new FilesystemObjectNameResolverImpl();
        int diskNumber = 0;
        // Expects a non-null disk array; openVirtualMountSession only calls this after checking
        // that there is at least one disk.
        for (VirtualMountDisk disk : result.getDisks()) {
            String diskName = "Disk " + (++diskNumber);
            VirtualMountPartition[] partitions = disk.getPartitions();
            // A disk without partitions is registered as a device on its own. partitionNumber also
            // counts labelled partitions, so an unlabelled one keeps its position number.
            if (partitions == null || partitions.length == 0) {
                resolver.addDevice(disk, diskName);
                continue;
            }
            int partitionNumber = 0;
            for (VirtualMountPartition partition : partitions) {
                partitionNumber++;
                String partitionName = partition.getLabel() != null && !partition.getLabel().isEmpty()
                        ? partition.getLabel() : "Volume " + partitionNumber;
                resolver.addDevice(disk, diskName, partition, partitionName);
            }
        }
        return resolver;
    }
}
