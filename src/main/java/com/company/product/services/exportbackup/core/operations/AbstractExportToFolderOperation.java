/*
 * Validates a folder export request, gives it an operation uuid if it has none and registers an
 * ExportBackupOperation, then calls exportSource for each export source in order, each with its
 * own slice of the progress range. exportSource resolves its source in one read call through
 * resolve, checks the transporter and locks the savepoint. It then builds an
 * ExportSavepointRequest from the format and from the location, share and path that the subclass
 * supplies, and hands it to the discovery service for that repository. A stop or a failure ends
 * the loop, sets the operation state and reaches the caller as ExportBackupServiceException. Once
 * registered, the operation is unregistered in a finally block however the loop ends.
 */
package com.company.product.services.exportbackup.core.operations;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.call.ExportSavepointRequest;
import com.company.product.api.plugin.features.repository.call.ExportSavepointResponse;
import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ExecutionStoppedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.ExportBackupUtils;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Exports recovery points (the disks of each chosen savepoint, in the chosen format) into one
 * target folder: a folder of the transporter of the repository that holds them, or a folder on a
 * CIFS or NFS share that this transporter writes to. The run is registered in the operation
 * service as an {@link ExportBackupOperation} under the request's operation uuid, so that its
 * progress can be read and it can be stopped; it is unregistered when it ends. Each recovery point
 * is locked shared while its repository's plugin service writes it.
 */
public abstract class AbstractExportToFolderOperation<R extends ExportToFolderRequest> {

    /**
     * Used for the read call in resolve, for inventory lookups by vid, for loading a repository by
     * id and for initializing its transporter.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Registers the run under its operation uuid and unregisters it when run ends.
     */
    @Autowired
    protected OperationService operationService;

    /**
     * Takes the savepoint lock that exportSource releases through lockService.
     */
    @Autowired
    protected BackupService backupService;

    /**
     * Receives the built plugin request and runs the export for the chosen repository.
     */
    @Autowired
    protected BackupDiscoveryService backupDiscoveryService;

    /**
     * Tells whether a savepoint is encrypted and, if it is, yields the encryption info for the
     * source's password id.
     */
    @Autowired
    protected SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Releases the lock taken through backupService, in exportSource's finally block.
     */
    @Autowired
    protected LockService lockService;

    /**
     * Writes the localized start, finish, stop, failure and per-source messages of the export.
     */
    @Autowired
    @Qualifier("AlerterExportBackup")
    protected Alerter alerter;

    /**
     * Kind of target this operation writes to.
     */
    protected abstract ExportBackupConstants.LOCATION getLocation();

    /**
     * The share that holds the target folder; null for a folder of the transporter.
     */
    protected abstract PluginNetworkFolder getTargetShare(R request);

    /**
     * The target folder: the path on the transporter, or the folder below the share (empty for the
     * share itself).
     */
    protected abstract String getTargetPath(R request);

    /**
     * Runs the export; returns when every recovery point is written. A stop, a failure of one
     * recovery point or a request that cannot run fails with ExportBackupServiceException, whose
     * message is the reason for the user.
     */
    public void run(R request) throws ExportBackupServiceException {
        // A request must name at least one source, a non-blank path and a format. Each check
        // throws before anything is registered, so a rejected request leaves no operation behind.
        if (request.getExportSources() == null || request.getExportSources().isEmpty()) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.export.no.sources"));
        }
        if (StringUtils.isBlank(request.getPath())) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.export.no.path"));
        }
        if (request.getFormat() == null) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.export.no.format"));
        }
        // An empty operation uuid is replaced with a random one. The request is changed in place,
        // so a caller reading it afterwards sees the uuid the run was registered under.
        if (StringUtils.isEmpty(request.getOperationUuid())) {
            request.setOperationUuid(UUID.randomUUID().toString());
        }
        // One listener for the whole run; it is held by the operation and split into a span per
        // source. A stop set on it is seen by the loop, by the plugin through the stop-check
        // callback, and by both catch blocks.
        ProgressListener progressListener = ProgressListener.create(null);
        ExportBackupOperation operation = new ExportBackupOperation(request.getOperationUuid(),
                Lang.get("exportbackup.export.operation.name", request.getExportSources().size(), request.getPath()),
                progressListener);
        // If registration fails, the error is wrapped and thrown before the try whose finally
        // unregisters, so unregister is not called for an operation that was never registered.
        try {
            operationService.register(operation);
        } catch (Throwable t) {
            throw new ExportBackupServiceException(t);
        }
        // The key is built from the lowercased enum name; for example, LOCAL gives
        // exportbackup.location.local.
        String locationText = Lang.get("exportbackup.location." + getLocation().name().toLowerCase());
        operation.setState(ExportBackupOperation.STATE.STARTED);
        alerter.l7info("exportbackup.export.started", operation.getUuid(), request.getExportSources().size(), locationText,
                request.getPath());
        try {
            // Each source gets an equal slice of the progress scale, computed in integer
            // arithmetic. With 3 sources, the second (i = 1) reports between SCALE / 3 and 2 *
            // SCALE / 3. The last slice ends exactly at SCALE because i + 1 equals count.
            int count = request.getExportSources().size();
            for (int i = 0; i < count; i++) {
                // A stop requested between sources ends the loop here with
                // ExecutionStoppedException, before the next savepoint is locked.
                progressListener.assertNotStopped();
                exportSource(request, request.getExportSources().get(i),
                        progressListener.withSpan(i * ProgressListener.SCALE / count, (i + 1) * ProgressListener.SCALE / count));
            }
            // Checked once more so that a stop during the last source is reported as a stop, not
            // as finished.
            progressListener.assertNotStopped();
            progressListener.report(ProgressListener.SCALE);
            operation.setState(ExportBackupOperation.STATE.FINISHED);
            alerter.l7info("exportbackup.export.finished", operation.getUuid());
        } catch (ExecutionStoppedException e) {
            operation.setState(ExportBackupOperation.STATE.STOPPED);
            alerter.l7warn("exportbackup.export.stopped", operation.getUuid());
            throw new ExportBackupServiceException(Lang.get("exportbackup.export.stopped", operation.getUuid()), e);
        } catch (Throwable t) {
            // Any other error raised after a stop was requested is also reported as a stop rather
            // than a failure.
            if (progressListener.isStopped()) {
                operation.setState(ExportBackupOperation.STATE.STOPPED);
                alerter.l7warn("exportbackup.export.stopped", operation.getUuid());
                throw new ExportBackupServiceException(Lang.get("exportbackup.export.stopped", operation.getUuid()), t);
            }
            // Otherwise the run failed: the message and the stack are logged. An
            // ExportBackupServiceException, which already carries a user reason, is rethrown as it
            // is; anything else is wrapped.
            operation.setState(ExportBackupOperation.STATE.FAILED);
            alerter.l7error("exportbackup.export.failed", operation.getUuid(), t.getMessage());
            alerter.error(t);
            throw t instanceof ExportBackupServiceException ? (ExportBackupServiceException) t : new ExportBackupServiceException(t);
        } finally {
            // Runs on every outcome, including FINISHED, so the operation stays registered only
            // while run is executing.
            operationService.unregister(operation);
        }
    }

    /**
     * What one recovery point is exported from, read in one transaction.
     */
    private record Source(BackupObject backupObject, Savepoint savepoint, BackupRepository repository,
                          TransporterHost transporter, List<String> diskIdentifiers) {
    }

    /**
     * Exports one recovery point. progressListener is this source's span, so progress from the
     * plugin lands inside the slice that run gave it.
     */
    private void exportSource(R request, ExportSourceRequest exportSource, ProgressListener progressListener) throws Exception {
        Source source = resolve(exportSource);
        // The name and the OS flag are read before the null check. With no transporter the name is
        // empty and linux is true, but that case throws on the next line.
        String transporterName = source.transporter() == null ? "" : source.transporter().getName();
        boolean linux = source.transporter() == null || source.transporter().isLinuxTransporter();
        if (source.transporter() == null) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.export.no.transporter", source.repository().getName()));
        }
        // A Windows transporter is rejected for an NFS target before any lock is taken.
        if (!linux && getLocation() == ExportBackupConstants.LOCATION.NFS) {
            throw new ExportBackupServiceException(Lang.get("exportbackup.check.nfs.windows.unsupported", transporterName));
        }
        // lock stays null if lockSavepointForProcessing throws, and that null is what the finally
        // block passes to unlock.
        LockContainer lock = null;
        try {
            // Locks the savepoint with the export reason and a localized owner name while the
            // plugin reads it.
            lock = backupService.lockSavepointForProcessing(source.savepoint(), source.backupObject(),
                    LockOwner.create(Lang.get("exportbackup.export.lock.owner")), false, false,
                    LockingConstants.LOCK_REASON.EXPORT_BACKUP);
            // Encryption info is looked up only for an encrypted savepoint, using this source's
            // password id; for an unencrypted savepoint the plugin gets null.
            BackupEncryptionInfo encryptionInfo = savepointEncryptionOptionsService.isEncrypted(source.savepoint())
                    ? savepointEncryptionOptionsService.getSavepointEncryptionInfo(source.savepoint(), exportSource.getEncryptionPasswordId())
                    : null;
            // The format is mapped by enum name, so each FORMAT value needs an EXPORT_FORMAT of
            // the same name, or valueOf throws and the catch turns that into a user reason. The
            // plugin's progress is divided by 100 before it is reported, and the plugin gets
            // isStopped as its stop check.
            ExportSavepointRequest pluginRequest = new ExportSavepointRequest()
                    .setBackupObjectUuid(source.backupObject().getUuid())
                    .setSavepointUuid(source.savepoint().getUuid())
                    .setSourceType(BackupDiscoveryUtils.toPluginType(source.backupObject().getSourceType()))
                    .setDiskIdentifiers(source.diskIdentifiers())
                    .setFormat(RepositoryConstants.EXPORT_FORMAT.valueOf(request.getFormat().name()))
                    .setTargetShare(getTargetShare(request))
                    .setTargetPath(getTargetPath(request))
                    .setEncryptionInfo(encryptionInfo)
                    .setProgressListener(progress -> progressListener.report(progress / 100))
                    .setStopCheckCallback(progressListener::isStopped);
            // The repository is the one resolve chose: the one recorded on the savepoint when
            // there is one, else the backup object's.
            ExportSavepointResponse response = backupDiscoveryService.exportSavepoint(source.repository(), pluginRequest);
            alerter.l7info("exportbackup.export.source.done", source.savepoint().getUuid(), source.backupObject().getName(),
                    request.getPath(), response.getExportedFiles().size(), response.getExportedSize());
        } catch (Throwable t) {
            // If a stop was requested, whatever the plugin threw becomes ExecutionStoppedException
            // with the first stop reason, so run reports STOPPED. Otherwise the error is mapped to
            // a user reason from the transporter, path, location and OS.
            if (progressListener.isStopped()) {
                throw new ExecutionStoppedException(String.valueOf(progressListener.getFirstStoppedReason()));
            }
            throw new ExportBackupServiceException(ExportBackupUtils.getReasonTextByErrorCode(t, transporterName, request.getPath(),
                    getLocation(), linux, ExportBackupConstants.EXPORT_TYPE.BACKUP_EXPORT), t);
        } finally {
            // Releases the savepoint lock on every exit from the try.
            lockService.unlock(lock);
        }
    }

    /**
     * The backup, its recovery point, the repository that holds the recovery point (the member of a
     * federated repository where it is stored), its transporter and the identifiers of the chosen
     * disks (every disk when none is chosen).
     */
    private Source resolve(ExportSourceRequest exportSource) throws Exception {
        // All lookups and loads run inside one read call of the resolver, and the Source built
        // from them is returned out of it.
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                // A missing vid gives null, which fails the type check below just as a vid of the
                // wrong type does.
                Object bo = exportSource.getBoVid() == null ? null : InventoryUtils.get(gr, exportSource.getBoVid());
                Object sp = exportSource.getSpVid() == null ? null : InventoryUtils.get(gr, exportSource.getSpVid());
                // The savepoint must be one of the backup object's savepoints; otherwise the pair
                // is reported as not found.
                if (!(bo instanceof BackupObject) || !(sp instanceof Savepoint)
                        || !((BackupObject) bo).getSavepoints().contains(sp)) {
                    throw new ExportBackupServiceException(Lang.get("exportbackup.export.source.not.found",
                            exportSource.getBoVid(), exportSource.getSpVid()));
                }
                BackupObject backupObject = (BackupObject) bo;
                Savepoint savepoint = (Savepoint) sp;
                if (!savepoint.isAccessible()) {
                    throw new ExportBackupServiceException(Lang.get("exportbackup.export.source.inaccessible",
                            savepoint.getName(), backupObject.getName()));
                }
                // Uses the repository id recorded on the savepoint when present, otherwise the
                // backup object's repository.
                BackupRepository repository = savepoint.getActualRepositoryId() != null
                        ? gr.get(BackupRepository.class, savepoint.getActualRepositoryId()) : backupObject.getRepository();
                // With no disk vids chosen, every virtual disk is exported; otherwise only disks
                // whose vid is listed. For example, vids [a, b] on a savepoint with disks a and c
                // yield one identifier.
                List<String> diskIdentifiers = new ArrayList<>();
                List<String> diskVids = exportSource.getSpDiskVids();
                for (Disk disk : savepoint.getVirtualDisks()) {
                    if (diskVids == null || diskVids.isEmpty() || diskVids.contains(InventoryTypeService.toVid(disk))) {
                        diskIdentifiers.add(disk.getIdentifier());
                    }
                }
                // A listed vid that matches no disk leaves fewer identifiers than vids, so the
                // pair is reported as not found. A vid listed twice also fails here, since each
                // disk is added once.
                if (diskVids != null && !diskVids.isEmpty() && diskIdentifiers.size() != diskVids.size()) {
                    throw new ExportBackupServiceException(Lang.get("exportbackup.export.source.not.found",
                            exportSource.getBoVid(), exportSource.getSpVid()));
                }
                // A missing repository leaves the transporter null, which exportSource rejects.
                TransporterHost transporter = repository == null ? null : repository.getTransporterHost();
                if (transporter != null) {
                    // Initialized inside the read call because exportSource reads its name and OS
                    // after resolve returns.
                    gr.initialize(transporter);
                }
                return (T) new Source(backupObject, savepoint, repository, transporter, diskIdentifiers);
            }
        });
    }
}
