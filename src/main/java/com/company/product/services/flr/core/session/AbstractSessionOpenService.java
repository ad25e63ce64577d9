/*
 * Opens an item-recovery session for a backup object at a given savepoint and moves the session
 * context through INITIAL or CLOSED, then OPENING, then ACTIVE. openSession checks the context
 * state and the target, then resolves and refreshes the backup repository. It then locks the
 * resources, asks a subclass-built plugin session to open, and stores the result on the context.
 * The context's LOCK guards every state change, so a close that happens while a session is opening
 * is detected before ACTIVE is set. On any failure the context ends CLOSED, the operation is
 * marked failed with a reason and optional hint, the locked resources are released, and the error
 * is rethrown wrapped.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

import static com.company.product.services.flr.core.model.AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE;
import static com.company.product.services.flr.core.model.AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED;
import static com.company.product.services.flr.core.model.AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL;
import static com.company.product.services.flr.core.model.AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING;

public abstract class AbstractSessionOpenService<T extends AbstractSessionContext<T, S>,
        S extends Session<On, Or, ?, ?, ?, ?, ?>,
        On extends Request,
        Or extends Result>
        extends CommonSessionService implements SessionOpenService<T, S> {

    /**
     * Supplies the plugin operation timeout that openBackupSession reads before building each open
     * request.
     */
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Logs the disk and partition details of an FLR open result once its disks have been checked.
     */
    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;

    /**
     * Owner identity passed to lockResources for every session opened through this class.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("FLR session service");

    // Reasons
    private static final String TRANSPORTER_UNAVAILABLE = "TRANSPORTER_UNAVAILABLE";
    /**
     * The catch block in openSession compares failure messages against these same literal values
     * to choose which name becomes the reason hint.
     */
    private static final String OTHER = "OTHER";

    /**
     * Subclass hook that creates the plugin-side backup session from the request built in
     * lockResourcesAndCreateBackupSession; a null return is turned into a "no session created"
     * failure by createBackupSession.
     */
    protected abstract S createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createRestoreFromBackupSessionRequest)
            throws GenericException, PluginServiceException;

    /**
     * Subclass hook that builds the open request; it runs while the context LOCK is held, and the
     * request is stored on the operation before the session is opened.
     */
    protected abstract On newOpenRequest(Boolean appScan,
                                         FlrConstants.APP_TYPE applicationType,
                                         int operationTimeoutSeconds,
                                         ItemProgressListener progressListener,
                                         List<String> originalDriveUuids,
                                         BackupEncryptionInfo backupEncryptionInfo);

    /**
     * Default gives the context no resolver; subclasses can derive one from the open result, and
     * it is set on the context only when the session becomes ACTIVE.
     */
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(Or openResult) {
        return null;
    }

    /**
     * Default found flag of 0 is recorded on the operation unless a subclass reads a value from
     * the open result.
     */
    protected int getOpenResultFoundFlag(Or openResult) {
        return 0;
    }

    /**
     * Runs the whole open sequence on the caller's thread, and any failure is rethrown as
     * ItemRecoveryServiceException. If the context was closed while opening, it returns normally
     * without the init-done alert and leaves the operation unmarked as succeeded.
     */
    @Override
    public void openSession(final T sessionContext,
                            final ItemRecoveryOperation operation,
                            final ItemProgressListener progressListener,
                            final Boolean appScan,
                            final com.company.product.services.flr.FlrConstants.APP_TYPE applicationType,
                            final List<String> originalDriveUuids) throws ItemRecoveryServiceException {
        // collect info for potential SERVER/PROXY transporter status failure
        String transporterName = null;
        // Both names start as null and are filled only once the repository is resolved, so a
        // failure before that point gives a "not available" hint instead of a name.
        String backupRepositoryName = null;

        // Runs outside the try on purpose: if the state check rejects the call, the catch below
        // does not run, so an OPENING or ACTIVE context is not forced to CLOSED and no resources
        // are unlocked.
        setOperationStartedAndContextOpeningState(sessionContext, operation);

        try {
            // Only backup-object targets are supported; any other target type fails before
            // anything is looked up or locked.
            if (!ResourceConstants.TYPE.BACKUP_OBJECT.equals(sessionContext.getTargetType())) {
                throw new FeatureNotSupportedException(Lang.get("services.flr.error.unknown.target"));
            }

            final BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }

            final Savepoint savepoint = gr.get(Savepoint.class, sessionContext.getSpId());
            final BackupRepository backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);
            // Captured early so the catch block can name the repository or transporter in the
            // reason hint even when a later step fails.
            backupRepositoryName = backupRepository.getName();
            transporterName = backupRepository.getTransporterHost().getName();

            // Office 365 sessions need a repository transporter whose runtime reports SaaS
            // repository support; without it the open fails naming the repository.
            if (sessionContext.getHvType().equals(CommonConstants.HvType.OFFICE365) && !backupRepository.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport()) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.java.transporter.not.installed", backupRepositoryName));
            }

            // Locks resources and creates the plugin session; if a later step throws, the catch
            // below releases those locks.
            final S session = lockResourcesAndCreateBackupSession(sessionContext);
            final Or openResult = openBackupSession(sessionContext, session, operation, progressListener, appScan, applicationType, originalDriveUuids);

            // Returns false when the context was closed by another caller during opening, in which
            // case the new session has already been closed.
            if (setOperationResultAndContextActiveState(sessionContext, operation, session, openResult)) {
                alerter.l7info("services.flr.init.done", sessionContext.getUuid());
            }
        } catch (Throwable t) {
            // The state change and the failure reason are set together under the context lock, so
            // other threads never see a CLOSED context with an operation that is still running.
            synchronized (sessionContext.getLOCK()) {
                sessionContext.setState(CLOSED);

                final String message = Utils.getMessage(t);
                operation.setFailed().setReason(message);
                // Only an exact message match adds a hint: "TRANSPORTER_UNAVAILABLE" names the
                // transporter and "OTHER" names the repository, while any other or null message
                // leaves the hint unset.
                if (message != null) switch (message) {    // workaround check for TRANSPORTER_UNAVAILABLE / OTHER error
                    case "TRANSPORTER_UNAVAILABLE" -> operation.setReasonHint(transporterName == null ? Lang.get("common.na") : transporterName);
                    case "OTHER" -> operation.setReasonHint(backupRepositoryName == null ? Lang.get("common.na") : backupRepositoryName);
                }
            }

            // Runs after the synchronized block, so resource unlocking does not hold the context
            // lock.
            unlockResources(sessionContext);

            alerter.l7info("services.flr.exception", sessionContext.getUuid(), operation.getReason());
            // Even an ItemRecoveryServiceException is wrapped again, and the original stays
            // available as the cause.
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Marks the operation started before checking the state, so a rejected open is still recorded
     * as a started and then failed operation. Only INITIAL or CLOSED contexts may open; OPENING,
     * ACTIVE or any other state is refused.
     */
    private void setOperationStartedAndContextOpeningState(T sessionContext,
                                                           ItemRecoveryOperation operation) throws ItemRecoveryServiceException {
        synchronized (sessionContext.getLOCK()) {
            operation.setStarted();

            final AbstractSessionContext.RECOVERY_SESSION_STATE state = sessionContext.getState();
            if (!INITIAL.equals(state) && !CLOSED.equals(state)) {
                final String reason = Lang.get("services.flr.error.session.state.is.not.active");
                operation.setFailed().setReason(reason);
                throw new ItemRecoveryServiceException(reason);
            }

            sessionContext.setState(OPENING);
        }
    }

    /**
     * Looks up the target and savepoint again, refreshes the repository, and stops any
     * interruptible space reclaim. It then resolves an optional proxy transporter, locks the
     * resources and creates the plugin session. Every throwable is wrapped in
     * ItemRecoveryServiceException.
     */
    private S lockResourcesAndCreateBackupSession(final T sessionContext)
            throws ItemRecoveryServiceException {
        try {
            final BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }

            final Savepoint savepoint = gr.get(Savepoint.class, sessionContext.getSpId());
            // Unlike openSession, this path fails explicitly when the savepoint is missing, before
            // any discovery or locking.
            if (Objects.isNull(savepoint)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
            }

            BackupRepository backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);

            // get latest state before any admin actions
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(backupRepository));
            // The canBeInterrupted check below must read the state written by the discovery call
            // above, so it uses the reattached instance and not the one resolved before discovery.
            backupRepository = gr.reattach(backupRepository);   // refresh state

            if (backupRepository.getStateInfo().canBeInterrupted()) {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest()
                    .setBr(backupRepository)
                    .setReason(Lang.get("services.backup.maintenance.stop.reason.by.recovery.session"));

                // A refused interruption fails the open, so the session never runs while space
                // reclaim still holds the repository.
                if (!backupService.interruptSpaceReclaim(request)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.br.not.attached"));
                }
            }

            TransporterHost proxyTransporter = null;
            final String proxyTransporterVid = sessionContext.getProxyTransporterVid();
            // A proxy transporter is optional; with no vid, null is passed to lockResources and no
            // proxy info goes into the request.
            if (Objects.nonNull(proxyTransporterVid)) {
                proxyTransporter = InventoryUtils.get(gr, proxyTransporterVid);
            }

            // lock resources before any actions with PR
            lockResources(sessionContext, backupRepository.getTransporterHost().getId(), proxyTransporter, backupObject, savepoint, DEFAULT_LOCK_OWNER);

            alerter.l7info("services.flr.opening.backup.session",
                    sessionContext.getUuid(), backupObject.getName(), savepoint.getUuid(), backupRepository.getName(),
                    backupRepository.getUuid(), backupRepository.getTransporterHost().getHost(), proxyTransporter == null ? null : proxyTransporter.getHost());

            CreateRestoreFromBackupSessionRequest createSessionRequest = createRestoreFromBackupSessionRequest(backupRepository, backupObject, savepoint, proxyTransporter);
            // This should match with the 'sessionContext' uuid
            createSessionRequest.setSessionUuid(sessionContext.getUuid());

            return createBackupSession(createSessionRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Builds the plugin request from the repository converted to its plugin form plus the backup
     * object and savepoint UUIDs. Proxy host info and the converted source type are added on top.
     */
    private CreateRestoreFromBackupSessionRequest createRestoreFromBackupSessionRequest(
            final BackupRepository backupRepository,
            final BackupObject backupObject,
            final Savepoint savepoint,
            final TransporterHost proxyTransporter) throws Exception {
        //noinspection DataFlowIssue
        final CreateRestoreFromBackupSessionRequest createSessionRequest = new CreateRestoreFromBackupSessionRequest(PluginDtoHelperService.toPluginType(gr, backupRepository, false),
                backupObject.getUuid(),
                savepoint.getUuid());
        if (Objects.nonNull(proxyTransporter)) {
            createSessionRequest.setProxyTransporterHostInfo(PluginDtoHelperService.toPluginType(proxyTransporter));
        }

        createSessionRequest.setSourceType(BackupDiscoveryUtils.toPluginType(backupObject.getSourceType()));

        return createSessionRequest;
    }

    private S createBackupSession(final CreateRestoreFromBackupSessionRequest createSessionRequest)
            throws PluginServiceException, GenericException, ItemRecoveryServiceException {
        final S session = createPluginRepositoryServiceSession(createSessionRequest);
        if (Objects.isNull(session)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
        }

        return session;
    }

    /**
     * The request is built and registered under the context lock, while the blocking open call
     * runs outside it. Any failure during the open closes the plugin session before rethrowing.
     */
    private Or openBackupSession(final T sessionContext,
                                 final S session,
                                 final ItemRecoveryOperation operation,
                                 final ItemProgressListener progressListener,
                                 final Boolean appScan,
                                 final com.company.product.services.flr.FlrConstants.APP_TYPE applicationType,
                                 final List<String> originalDriveUuids)
            throws ItemRecoveryServiceException {
        // The application type is converted only when the context supports OLR; otherwise the
        // request carries null.
        final FlrConstants.APP_TYPE targetApplicationType = sessionContext.isOlrSupport() ? CommonSessionServiceUtils.convertApplicationType(applicationType) : null;

        // Reads the timeout in seconds, passing 3600 as the default value; the same number is sent
        // in the request and logged below.
        final int operationTimeoutSeconds = settingsService.getIntegerValue("system.plugin.flr.operation.timeout.seconds", 3600);
        final On request;
        synchronized (sessionContext.getLOCK()) {
            request = newOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds, progressListener,
                    originalDriveUuids, sessionContext.getBackupEncryptionInfo());
            operation.setRequest(request);
            // Registers the operation under its id while the lock is held, so other threads see it
            // with its request already set.
            sessionContext.getOperations().put(operation.getId(), operation);
        }

        try {
            alerter.l7info("services.flr.init.session", sessionContext.getUuid(), operationTimeoutSeconds);

            final Or openResult = session.open(request);
            // Only FLR results are checked for disks: a null or empty disk array fails the open,
            // while partitions that failed to mount only produce warnings.
            if (openResult instanceof FlrOpenResult result) {
                final FlrDisk[] disks = result.getDisks();
                if (Objects.isNull(disks) || disks.length == 0) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"), AgentServiceConstants.REASON.GENERIC);
                }

                reportUnmountedPartitions(sessionContext.getUuid(), disks);
                sessionLoggingUtils.logFlrOpenResult(result);
            }

            // A null result is not an instance of FlrOpenResult, so it skips the disk check above
            // and is rejected here.
            if (Objects.isNull(openResult)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.open.result"));
            }

            return openResult;
        } catch (Throwable t) {
            try {
                // Closes the plugin session on any open failure so it is not left open on the
                // plugin side; a close error is only logged so the original failure is what gets
                // rethrown.
                session.close();
            } catch (Throwable t1) {
                alerter.error(t1);
            }

            throw new ItemRecoveryServiceException(t);
        }
    }

    /** Warns about every partition that reported a mount error. */
    private void reportUnmountedPartitions(String sessionUuid, FlrDisk[] disks) {
        // Null disks, null partition arrays, null partitions, and null or empty mount errors are
        // skipped. For example, a disk with partitions whose errors are "" and "bad fs" gives one
        // warning.
        for (FlrDisk disk : disks) {
            if (!Objects.isNull(disk) && !Objects.isNull(disk.getPartitions())) {
                for (FlrPartition partition : disk.getPartitions()) {
                    if (!Objects.isNull(partition) && !Objects.isNull(partition.getMountError()) && !partition.getMountError().isEmpty()) {
                        alerter.l7warn("services.flr.partition.mount.failed",
                                sessionUuid,
                                partition.getDevicePath(),
                                partition.getType(),
                                partition.getMountError());
                    }
                }
            }
        }
    }

    /**
     * Under the context lock, a context that is still not CLOSED gets the session, ACTIVE state
     * and resolver, and the operation gets the result, success and found flag. This check is the
     * point where a close made during opening is detected.
     */
    private boolean setOperationResultAndContextActiveState(final T sessionContext, final ItemRecoveryOperation operation, final S session,
                                                            final Or openResult) {
        synchronized (sessionContext.getLOCK()) {
            if (!CLOSED.equals(sessionContext.getState())) {
                // FLR session should be opened. So, set the abstract session domain object
                // to the context:

                sessionContext
                        .setSession(session)
                        .setState(ACTIVE)
                        .setResolver(newContextFilesystemObjectNameResolver(openResult));

                operation
                        .setResult(openResult)
                        .setSucceeded()
                        .setFound(getOpenResultFoundFlag(openResult));

                return true;
            }
        }

        // If we reached this place, it means the context is closed so that the new
        // session should be closed.

        alerter.l7warn("services.flr.open.raced.close", sessionContext.getUuid());
        try {
            session.close();
        } catch (Throwable t) {
            alerter.error(t);
        }

        return false;
    }
}
