/*
 * Keeps session contexts in the ephemeral store and runs work against them. Opening sessions and
 * forwarding are handed to their operation beans, while exports are run here as a queued task that
 * downloads the items into a temporary file and uploads it over SMB. Each context holds a map of
 * operations, keyed by operation id and guarded by the context's own lock. Operations are put into
 * that map when they start, and are then looked up there to check or stop them. Most lookups also
 * prolong the session in the store; stopping works by setting a flag on the operation's request.
 */
package com.company.product.services.flr.core;

import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.deploy.smb.call.request.CheckFolderRequest;
import com.company.product.services.deploy.smb.call.request.CreateFolderRequest;
import com.company.product.services.deploy.smb.call.request.UploadFileRequest;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.deploy.smb.services.SmbDeploymentService;
import com.company.product.services.deploy.smb.services.SmbDeploymentServiceImpl;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.ItemExportRequest;
import com.company.product.services.flr.core.call.ItemForwardRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.events.RecoveryExportCompletedEvent;
import com.company.product.services.flr.core.events.RecoveryExportStartedEvent;
import com.company.product.services.flr.core.events.dto.ExportRequestDto;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.integration.HypervisorRecoveryIntegration;
import com.company.product.services.flr.core.integration.RecoveryIntegration;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.FlrForwardOperation;
import com.company.product.services.flr.core.operations.FlrSessionOpenOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * File-level item recovery on backups (virtual machines, instances, Microsoft 365): sessions
 * opened on a recovery point through the universal plugin, and the work the activities run in them
 * again — forward by e-mail, export to a CIFS share — with the operations' state. Sessions live in
 * the ephemeral store under "ITEM_RECOVERY_SERVICE". When the tenant is disabled, the operations still running
 * in its sessions are asked to stop.
 */
@Service
public class ItemRecoveryService implements TenantLifecycleAware {

    /**
     * Store name under which every session context is kept and looked up.
     */
    private static final String SESSION_STORE = "ITEM_RECOVERY_SERVICE";
    /**
     * Put in front of the share path to form the SMB folder URL in uploadToShare.
     */
    private static final String SMB_PREFIX = "smb://";

    /**
     * Logs errors and raises the FLR start and completion events.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Resolves stored credentials and backup objects by id.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private EphemeralDataService ephemeralDataService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private FlrSessionOpenOperation flrSessionOpenOperation;

    @Autowired
    private FlrForwardOperation<?, ?> flrForwardOperation;

    /**
     * Opens a session on the request's recovery point; returns it and its open operation.
     */
    public OpenResponse createSession(OpenRequest request) throws ItemRecoveryServiceException {
        return flrSessionOpenOperation.run(request);
    }

    /**
     * The machine a recovery point was taken of (the target of a recovery to the original location), through the
     * integration of its hypervisor type; null when no integration serves the type or it cannot tell.
     */
    public VirtualMachine detectSourceVm(Savepoint savepoint, CommonConstants.HvType hvType) throws ItemRecoveryServiceException {
        // Integrations are keyed by hypervisor type.
        IntegrationHolder<HypervisorRecoveryIntegration> integrations = integrationLocatorService.getIntegrations(HypervisorRecoveryIntegration.class);
        // The key is checked first, so a type with no integration gives null instead of a lookup
        // on a missing key.
        return integrations.getIntegrationKeys().contains(hvType) ? integrations.get(hvType).detectSourceVm(savepoint) : null;
    }

    /**
     * Forwards items of a session by e-mail; returns the operation id.
     */
    public String forward(ItemForwardRequest request) throws ItemRecoveryServiceException {
        return flrForwardOperation.run(request);
    }

    /**
     * The resolver between the ids and names of the disks and partitions of a session.
     */
    public FilesystemObjectNameResolver getNameResolver(String sessionUuid) throws ItemRecoveryServiceException {
        // Throws when the session is unknown or has left the store; a successful lookup also
        // prolongs it.
        return retrieveContext(sessionUuid).getResolver();
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) {
        // Every context in the store is visited, whichever session it belongs to.
        List<AbstractSessionContext<?, ?>> contexts = ephemeralDataService.getAll(SESSION_STORE);
        for (AbstractSessionContext<?, ?> context : contexts) {
            // Ids are gathered under the context lock and stopped only after it is released, so
            // the lock is not held across stopOperation's lookup and logging.
            List<String> running = new ArrayList<>();
            synchronized (context.getLOCK()) {
                context.getOperations().forEach((id, operation) -> {
                    if (operation.isInProgress()) {
                        running.add(id);
                    }
                });
            }
            for (String operationId : running) {
                try {
                    // The tenant request's reason is passed on as an object; stopOperation turns
                    // it into text.
                    stopOperation(context.getUuid(), operationId, request.getReason());
                } catch (ItemRecoveryServiceException e) {
                    // A failure on one operation is only logged, so the loop goes on to the
                    // remaining operations and contexts.
                    alerter.error(e);
                }
            }
        }
    }

    /**
     * Whether the session knows the operation (it was started and not removed).
     */
    public boolean isStartedOperation(String sessionUuid, String operationId) {
        // A plain get rather than getAndProlong: checking does not extend the session's life, and
        // an unknown session gives false instead of an exception.
        AbstractSessionContext<?, ?> context = ephemeralDataService.get(SESSION_STORE, sessionUuid);
        if (context == null || operationId == null) {
            return false;
        }
        synchronized (context.getLOCK()) {
            return context.getOperations().containsKey(operationId);
        }
    }

    /**
     * Asks a running operation to stop (its request's stop flag) and records the reason (its text).
     */
    public void stopOperation(String sessionUuid, String operationId, Object reasonDescription) throws ItemRecoveryServiceException {
        // Any reason object is stored as its String.valueOf text; null stays null.
        String reason = reasonDescription == null ? null : String.valueOf(reasonDescription);
        AbstractSessionContext<?, ?> context = retrieveContext(sessionUuid);
        synchronized (context.getLOCK()) {
            ItemRecoveryOperation operation = context.getOperations().get(operationId);
            // An operation that is unknown or already finished is ignored without error, and
            // nothing is logged.
            if (operation == null || !operation.isInProgress()) {
                return;
            }
            Request request = operation.getRequest();
            if (request != null) {
                // The stop flag lives on the request, so an operation without a request only gets
                // its reason recorded.
                request.setStop(true);
            }
            operation.setReason(reason);
        }
        // Logged after the lock is released.
        alerter.l7info("services.flr.close.flag.set", sessionUuid, operationId, reason);
    }

    /**
     * The paths (as the user sees them, with disk and partition names) of items of an earlier
     * session, as ids of the new session once it is open: the new session names its disks and
     * partitions the same way, so the names resolve to its own ids. Waits for the session to open.
     */
    public List<String> listByAppAndGetNewPaths(String sessionUuid, Boolean appScan, FlrConstants.APP_TYPE appType, List<String> paths)
            throws ItemRecoveryServiceException {
        AbstractSessionContext<?, ?> context = retrieveContext(sessionUuid);
        // Blocks for up to 10 minutes until the session is ACTIVE, so the resolver read below
        // belongs to the opened session.
        waitActive(context);
        // Only applies when an application scan was asked for and a type was given; a different
        // application type on the session is refused.
        if (Boolean.TRUE.equals(appScan) && appType != null && !appType.equals(context.getApplicationType())) {
            throw new ItemRecoveryServiceException(Lang.get("services.olr.wrong.path"));
        }
        FilesystemObjectNameResolver resolver = context.getResolver();
        // Null paths give an empty list; otherwise the result keeps the input order.
        List<String> result = new ArrayList<>(paths == null ? 0 : paths.size());
        if (paths != null) {
            for (String path : paths) {
                result.add(RtsUtils.convertPath(path, resolver, false));
            }
        }
        return result;
    }

    /**
     * Exports items of a session to a CIFS share: they are downloaded from the session into one
     * file (a zip when several) named after the request, which is copied into the share folder
     * with the request's credentials. Runs in a task; returns the operation id.
     */
    public String export(ItemExportRequest request) throws ItemRecoveryServiceException {
        // NFS is refused before any operation is registered or any event is sent.
        if (request.getLocation() == ItemExportRequest.LOCATION.NFS) {
            throw new FeatureNotSupportedException(Lang.get("services.flr.error.unknown.target"));
        }
        // The cast requires an FLR session context; a context of another kind fails here with a
        // ClassCastException.
        FlrSessionContext context = (FlrSessionContext) retrieveContext(request.getSessionUuid());
        // The download request is created now, so stopOperation can set its stop flag even before
        // the task starts downloading.
        ItemRecoveryOperation operation = new ItemRecoveryOperation(true).setRequest(new DownloadRequest());
        synchronized (context.getLOCK()) {
            // Registered before the task is queued, so isStartedOperation and stopOperation see
            // the operation at once.
            context.getOperations().put(operation.getId(), operation);
        }
        // The started event is sent from the calling thread, before the task is queued.
        notifyExportStarted(context, operation.getId(), request);
        // doExport runs later in the task; the caller gets the id without waiting.
        taskExecutorService.queue(Lang.get("services.flr.open.task"), BasicAccountInfo.create(), factory -> doExport(context, operation, request));
        return operation.getId();
    }

    private void doExport(FlrSessionContext context, ItemRecoveryOperation operation, ItemExportRequest request) {
        File folder = null;
        // Stays FAILED unless the upload finishes; the catch leaves it unchanged.
        FlrConstants.OPERATION_STATUS status = FlrConstants.OPERATION_STATUS.FAILED;
        String reason = null;
        try {
            operation.setStarted();
            // A fresh folder under flr-data for each export; the finally block deletes it whatever
            // happens.
            folder = new File(storageFolderService.getFolder("flr-data"), "export-" + UUID.randomUUID());
            Files.createDirectories(folder.toPath());
            String[] paths = request.getPaths() == null ? new String[0] : request.getPaths().toArray(new String[0]);
            // getName keeps only the last part of the name: "reports/items" becomes "items".
            // Without a name, "export" is used.
            String fileName = request.getResultingFilename() == null ? "export" : new File(request.getResultingFilename()).getName();
            // Any count other than one path gives a zip, zero included. Example: three paths named
            // "items" give "items.zip"; one path named "doc.txt" gives a raw "doc.txt".
            boolean zip = paths.length != 1;
            File file = new File(folder, zip && !fileName.endsWith(".zip") ? fileName + ".zip" : fileName);
            FlrSession session = context.getSession();
            if (session == null) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.not.active", context.getUuid()));
            }
            // The stream is closed before the upload, so the complete file is what gets copied.
            try (OutputStream stream = new FileOutputStream(file)) {
                DownloadRequest downloadRequest = operation.getRequest();
                downloadRequest.setPaths(paths)
                        .setStream(stream)
                        .setOutputType(zip ? DownloadRequest.OUTPUT_TYPE.FILE_ZIP : DownloadRequest.OUTPUT_TYPE.FILE_RAW)
                        .setRequestId(operation.getId());
                session.download(downloadRequest);
            }
            uploadToShare(request, file);
            operation.setSucceeded();
            // The stop flag is read after the upload: a stop during the run gives STOPPED,
            // although the operation itself is marked succeeded.
            status = operation.getRequest().isStop() ? FlrConstants.OPERATION_STATUS.STOPPED : FlrConstants.OPERATION_STATUS.COMPLETED;
        } catch (Throwable t) {
            alerter.error(t);
            // This message becomes both the operation's reason and the reason in the completed
            // event.
            reason = Utils.getMessage(t);
            operation.setFailed().setReason(reason);
        } finally {
            // deleteQuietly accepts a null folder, which is the case when the failure came before
            // the folder was set.
            FileUtils.deleteQuietly(folder);
            // The completed event is sent on every path, with FAILED, STOPPED or COMPLETED.
            notifyExportCompleted(context, operation.getId(), status, reason);
        }
    }

    /**
     * "\\host\share\dir" (or "//host/share/dir") is written as smb://host/share/dir/name.
     */
    private void uploadToShare(ItemExportRequest request, File file) throws Exception {
        // Example: "\\host\share\dir" becomes "host/share/dir"; leading slashes are dropped.
        String target = request.getPath() == null ? "" : request.getPath().replace('\\', '/').replaceFirst("^/+", "");
        if (target.isEmpty()) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.unknown.target"));
        }
        // The host is the text before the first slash: "host". A path with no slash is taken as
        // the host alone.
        String host = target.contains("/") ? target.substring(0, target.indexOf('/')) : target;
        String folder = SMB_PREFIX + (target.endsWith("/") ? target : target + "/");
        String username = request.getCredentialDto() == null ? null : request.getCredentialDto().getUsername();
        String password = request.getCredentialDto() == null ? null : request.getCredentialDto().getPassword();
        // A stored credential found by id replaces the username and password given in the request.
        if (request.getCredentialDto() != null && request.getCredentialDto().getId() != null) {
            com.company.product.services.credential.core.model.Credential stored =
                    gr.get(com.company.product.services.credential.core.model.Credential.class, request.getCredentialDto().getId());
            if (stored != null) {
                username = stored.getUsername();
                password = stored.getPassword();
            }
        }
        HostInfo hostInfo = new HostInfo(host, username, password, HostInfo.OS_TYPE.WINDOWS);
        SmbDeploymentService smb = new SmbDeploymentServiceImpl();
        // The share folder is created only when the check reports it missing.
        if (!smb.checkFolder(new CheckFolderRequest(hostInfo, folder))) {
            smb.createFolder(new CreateFolderRequest(hostInfo, folder));
        }
        try (InputStream in = Files.newInputStream(file.toPath())) {
            smb.uploadFile(new UploadFileRequest(hostInfo, folder + file.getName(), in, null));
        }
    }

    private void notifyExportStarted(FlrSessionContext context, String operationUuid, ItemExportRequest request) {
        try {
            // A missing backup object or any other error here is only logged, so notifying never
            // stops the export.
            BackupObject backupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
            alerter.eventInfo(EventConstants.SOURCE.FLR, new RecoveryExportStartedEvent(context.getUuid(), operationUuid,
                    new SessionRequestDto()
                            .setHvType(context.getHvType()).setTargetType(context.getTargetType())
                            .setTargetId(context.getTargetId()).setSavePointId(context.getSpId())
                            .setOlrSupport(context.isOlrSupport()).setAppScan(context.getAppScan())
                            .setAppType(context.getApplicationType())
                            .setProxyTransporterVid(context.getProxyTransporterVid()),
                    new ExportRequestDto()
                            .setLocation(request.getLocation()).setSessionUuid(request.getSessionUuid())
                            .setBoVid(request.getBoVid()).setPaths(request.getOriginPaths()).setPath(request.getPath())
                            .setPathObjects(request.getPathObjects()).setCredentialDto(request.getCredentialDto())
                            .setAdvancedOptions(request.getAdvancedOptions()).setResultingFilename(request.getResultingFilename())
                            .setClientTimeOffsetToUtc(request.getClientTimeOffsetToUtc()),
                    AbstractRequest.INITIATOR.USER, recoveryTypeName(context), backupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void notifyExportCompleted(FlrSessionContext context, String operationUuid, FlrConstants.OPERATION_STATUS status, String reason) {
        try {
            BackupObject backupObject = InventoryUtils.getExisting(gr, InventoryTypeService.toVid(context.getTargetType(), context.getTargetId()));
            // FAILED gives ERROR severity; COMPLETED and STOPPED give INFO.
            alerter.event(status == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO,
                    EventConstants.SOURCE.FLR,
                    new RecoveryExportCompletedEvent(operationUuid, status, reason, recoveryTypeName(context), backupObject.getName()));
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private String recoveryTypeName(AbstractSessionContext<?, ?> context) {
        // A session with no application type is treated as NONE.
        FlrConstants.APP_TYPE appType = context.getApplicationType() == null ? FlrConstants.APP_TYPE.NONE : context.getApplicationType();
        RecoveryIntegration integration = integrationLocatorService.getIntegrations(RecoveryIntegration.class).get(appType);
        // Null when no integration serves the type; the event then carries no display name.
        return integration == null ? null : integration.getApplicationTypeEventDisplayName();
    }

    private AbstractSessionContext<?, ?> retrieveContext(String sessionUuid) throws ItemRecoveryServiceException {
        // Each successful lookup also extends the session's life in the store.
        AbstractSessionContext<?, ?> context = ephemeralDataService.getAndProlong(SESSION_STORE, sessionUuid);
        if (Objects.isNull(context)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session", sessionUuid));
        }
        return context;
    }

    /**
     * Waits (up to 10 minutes) while the session is being opened; fails when it does not become
     * ACTIVE.
     */
    private void waitActive(AbstractSessionContext<?, ?> context) throws ItemRecoveryServiceException {
        // 10 minutes are 600,000 ms.
        long deadline = System.currentTimeMillis() + 10 * 60_000L;
        while (System.currentTimeMillis() < deadline) {
            AbstractSessionContext.RECOVERY_SESSION_STATE state = context.getState();
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE.equals(state)) {
                return;
            }
            // A session that has closed cannot become active, so the wait ends at once.
            if (AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(state)) {
                break;
            }
            try {
                // Polls once a second, about 600 checks until the deadline.
                Thread.sleep(1_000L);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before giving up, so callers further up can
                // still see it.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A timeout, a closed session and an interruption all end here with the same error.
        throw new ItemRecoveryServiceException(Lang.get("services.flr.error.session.not.active", context.getUuid()));
    }
}
