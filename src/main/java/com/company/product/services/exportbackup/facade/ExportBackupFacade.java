/*
 * Turns console requests for exporting backups to a local folder, a CIFS share or an NFS share
 * into export service requests, and lets the caller poll progress, stop an operation or test a
 * share before exporting. The three export methods share fill, which copies the sources, format
 * and path and gives each request a fresh random operation id plus the async flag. The id an
 * export returns is the one the caller later passes to getProgress and stop. Connection checks
 * resolve the transporter host from its id through the generic resolver and always mark the check
 * as a backup export.
 */
package com.company.product.services.exportbackup.facade;

import com.company.product.api.services.exportbackup.ExportBackupManagement;
import com.company.product.api.services.exportbackup.ExportBackupManagementException;
import com.company.product.api.services.exportbackup.dto.ExportBackupRequestDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupService;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToFolderRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.core.call.ExportToNfsRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the backup export: every failure reaches the caller as ExportBackupManagementException.
 * Exports run in the background; their outcome is reported as events.
 */
@Service
@RemotingApiAction(ExportBackupManagement.class)
public class ExportBackupFacade implements ExportBackupManagement {

    /**
     * Does all the work: every method here only converts arguments and delegates to it.
     */
    @Autowired
    private ExportBackupService exportBackupService;

    /**
     * Used only by the connection checks, to turn a transporter id into its TransporterHost.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public String exportToLocal(ExportBackupRequestDto request) throws ExportBackupManagementException {
        try {
            // fill has already set the operation id before the service is called, so the id read
            // back below is the one the export runs under.
            ExportToLocalRequest serviceRequest = fill(new ExportToLocalRequest(), request);
            exportBackupService.exportToLocal(serviceRequest);
            // The id is returned at once while the export keeps running, so the caller can poll
            // with getProgress or cancel with stop.
            return serviceRequest.getOperationUuid();
        } catch (Throwable t) {
            // Catching Throwable means runtime errors reach the remote caller wrapped in the same
            // exception type as service failures.
            throw new ExportBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public String exportToCifs(ExportBackupRequestDto request) throws ExportBackupManagementException {
        try {
            // The CIFS credentials are set before fill; fill touches only sources, format, path,
            // id and async, so it keeps them.
            ExportToCifsRequest serviceRequest = fill(new ExportToCifsRequest().setUsername(request.getUsername())
                    .setPassword(request.getPassword()), request);
            exportBackupService.exportToCifs(serviceRequest);
            return serviceRequest.getOperationUuid();
        } catch (Throwable t) {
            throw new ExportBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public String exportToNfs(ExportBackupRequestDto request) throws ExportBackupManagementException {
        try {
            ExportToNfsRequest serviceRequest = fill(new ExportToNfsRequest(), request);
            exportBackupService.exportToNfs(serviceRequest);
            return serviceRequest.getOperationUuid();
        } catch (Throwable t) {
            throw new ExportBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public int getProgress(String operationId) throws ExportBackupManagementException {
        try {
            // The operation id is one returned by an export method of this facade.
            return exportBackupService.getExportBackupOperationProgress(operationId);
        } catch (Throwable t) {
            throw new ExportBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public void stop(String operationId) throws ExportBackupManagementException {
        try {
            // The console supplies only the operation id, so the second argument is passed as
            // null.
            exportBackupService.stopOperation(operationId, null);
        } catch (Throwable t) {
            throw new ExportBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ConnectionCheckingResponse checkCifsConnection(Long transporterId, String address, String username, String password)
            throws ExportBackupManagementException {
        try {
            // The host is resolved from transporterId first; the export type argument marks the
            // check as being for a backup export.
            return exportBackupService.checkCifsConnection(gr.get(TransporterHost.class, transporterId), address, username, password,
                    ExportBackupConstants.EXPORT_TYPE.BACKUP_EXPORT);
        } catch (Throwable t) {
            throw new ExportBackupManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_MANAGE_REPOSITORIES")
    public ConnectionCheckingResponse checkNfsConnection(Long transporterId, String address, String advancedMountOptions)
            throws ExportBackupManagementException {
        try {
            // Unlike the CIFS check, the export type comes before the extra argument, here the
            // advanced mount options.
            return exportBackupService.checkNfsConnection(gr.get(TransporterHost.class, transporterId), address,
                    ExportBackupConstants.EXPORT_TYPE.BACKUP_EXPORT, advancedMountOptions);
        } catch (Throwable t) {
            throw new ExportBackupManagementException(t);
        }
    }

    /**
     * The operation id is chosen here, so the caller has it at once although the export runs in the background.
     */
    private static <R extends ExportToFolderRequest> R fill(R serviceRequest, ExportBackupRequestDto request) {
        serviceRequest.setExportSources(request.getExportSources());
        serviceRequest.setFormat(request.getFormat());
        serviceRequest.setPath(request.getPath());
        // A random UUID string, so two exports started at the same moment still get distinct ids.
        serviceRequest.setOperationUuid(UUID.randomUUID().toString());
        // Marked async to match the background run: the service call returns while the export
        // continues, and progress is then read through getProgress.
        serviceRequest.setAsync(true);
        return serviceRequest;
    }
}
