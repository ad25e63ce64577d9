/*
 * Spring service that runs backup exports and manages them once started. It sends each export
 * request to the local, CIFS or NFS operation bean, either inline or as a queued background task.
 * It also lets callers stop an export, read its progress or test whether it has started, each by
 * looking the operation up by id in OperationService, and it checks connectivity to CIFS or NFS
 * targets from a transporter host. Every public method except isStartedOperation wraps any
 * Throwable in ExportBackupServiceException.
 */
package com.company.product.services.exportbackup.core;

import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;
import com.company.product.services.exportbackup.core.model.ExportBackupOperation;
import com.company.product.services.exportbackup.core.operations.CheckConnectionOperation;
import com.company.product.services.exportbackup.core.operations.ExportToCifsOperation;
import com.company.product.services.exportbackup.core.operations.ExportToLocalOperation;
import com.company.product.services.exportbackup.core.operations.ExportToNfsOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExportBackupService {

    @Autowired
    protected GenericResolver gr;

    @Autowired
	private ExportToLocalOperation exportToLocalOperation;

    @Autowired
    private ExportToCifsOperation exportToCifsOperation;

    @Autowired
    private ExportToNfsOperation exportToNfsOperation;

    @Autowired
    private CheckConnectionOperation checkConnectionOperation;

    @Autowired
    protected OperationService operationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * The qualifier selects the export-backup alerter; here it is used only to warn about stop
     * requests for unknown operation ids.
     */
    @Autowired
    @Qualifier("AlerterExportBackup")
    protected Alerter alerter;

    /**
     * Runs the local export inline or, for an async request, queues it under a localized task name
     * and returns at once. In async mode the outcome reaches the caller only through
     * request.success() or request.failure(th); in sync mode neither callback is called and errors
     * surface as ExportBackupServiceException.
     */
    public void exportToLocal(ExportToLocalRequest request) throws ExportBackupServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("exportbackup.local.task"), tf -> {
                    // Catching Throwable inside the task keeps a failing export from escaping into
                    // the executor; success() is reached only when run() returns normally.
                    try {
						exportToLocalOperation.run(request);
                        request.success();
                    } catch (Throwable th) {
                        request.failure(th);
                    }
                });
            } else {
                exportToLocalOperation.run(request);
            }
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }

    /**
     * Same sync/async pattern as exportToLocal, using the CIFS operation and task name.
     */
    public void exportToCifs(ExportToCifsRequest request) throws ExportBackupServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("exportbackup.cifs.task"), tf -> {
                    try {
                        exportToCifsOperation.run(request);
                        request.success();
                    } catch (Throwable th) {
                        request.failure(th);
                    }
                });
            } else {
                exportToCifsOperation.run(request);
            }
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }

    /**
     * Same sync/async pattern as exportToLocal, using the NFS operation and task name.
     */
    public void exportToNfs(ExportToNfsRequest request) throws ExportBackupServiceException {
        try {
            if (request.isAsync()) {
                taskExecutorService.queue(Lang.get("exportbackup.nfs.task"), tf -> {
                    try {
                        exportToNfsOperation.run(request);
                        request.success();
                    } catch (Throwable th) {
                        request.failure(th);
                    }
                });
            } else {
                exportToNfsOperation.run(request);
            }
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }

    /**
     * If the operation exists, its progress listener is asked to stop, with the reason wrapped in
     * a one-element array. An unknown id is not an error and only logs a warning, while an id
     * mapped to a non-export operation fails the cast and is rethrown wrapped.
     */
    public void stopOperation(String operationId, Object reason) throws ExportBackupServiceException {
        try {
            ExportBackupOperation exportBackupOperation = (ExportBackupOperation) operationService.get(operationId);
            if (exportBackupOperation != null) {
                exportBackupOperation.getProgressListener().stop(new Object[]{reason});
            } else {
                alerter.l7warn("exportbackup.operation.not.exist", operationId);
            }
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }

    /**
     * Returns -1 as the not-found marker, otherwise what the operation's progress listener
     * reports, so a negative value means a missing operation, not progress.
     */
    public int getExportBackupOperationProgress(String operationId) throws ExportBackupServiceException {
        try {
            ExportBackupOperation exportBackupOperation = (ExportBackupOperation) operationService.get(operationId);
            if (exportBackupOperation == null) {
                return -1;
            }
            return exportBackupOperation.getProgressListener().getCurrentProgress();
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }

    /**
     * Has no try/catch, so a failed lookup or cast propagates unwrapped. Returns false both for an
     * unknown id and for an operation in any state other than STARTED.
     */
    public boolean isStartedOperation(String operationId) {
        ExportBackupOperation exportBackupOperation = (ExportBackupOperation) operationService.get(operationId);
        return exportBackupOperation != null && exportBackupOperation.getState() == ExportBackupOperation.STATE.STARTED;
    }

    /**
     * Builds a CIFS folder from the address and credentials, with its fourth argument null, and
     * has the check operation test it from the given transporter host for the export type.
     */
    public ConnectionCheckingResponse checkCifsConnection(TransporterHost transporterHost, String address,
                                                          String username, String password,
                                                          ExportBackupConstants.EXPORT_TYPE exportType) throws ExportBackupServiceException {
        try {
            return checkConnectionOperation.run(transporterHost,
                    new PluginCifsFolder(address, username, password, null),
                    exportType
            );
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }

    /**
     * The NFS folder carries only the address and advanced mount options, with no credentials.
     */
    public ConnectionCheckingResponse checkNfsConnection(TransporterHost transporterHost, String address,
                                                         ExportBackupConstants.EXPORT_TYPE exportType,
                                                         String advancedMountOptions) throws ExportBackupServiceException {
        try {
            return checkConnectionOperation.run(transporterHost,
                    new PluginNfsFolder(address, advancedMountOptions),
                    exportType
            );
        } catch (Throwable th) {
            throw new ExportBackupServiceException(th);
        }
    }
}
