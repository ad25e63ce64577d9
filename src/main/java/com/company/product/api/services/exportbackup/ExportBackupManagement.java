package com.company.product.api.services.exportbackup;

import com.company.product.api.services.exportbackup.dto.ExportBackupRequestDto;
import com.company.product.services.exportbackup.core.call.ConnectionCheckingResponse;

/**
 * The console's backup export: recovery points exported in the background to a folder of their transporter, a CIFS
 * or an NFS share, its progress and stop, and the share connection checks.
 */
public interface ExportBackupManagement {

    /**
     * Each export returns the id of its operation, for its progress and stop.
     */
    String exportToLocal(ExportBackupRequestDto request) throws ExportBackupManagementException;

    String exportToCifs(ExportBackupRequestDto request) throws ExportBackupManagementException;

    String exportToNfs(ExportBackupRequestDto request) throws ExportBackupManagementException;

    /**
     * Progress in percent, -1 when the operation no longer runs.
     */
    int getProgress(String operationId) throws ExportBackupManagementException;

    void stop(String operationId) throws ExportBackupManagementException;

    ConnectionCheckingResponse checkCifsConnection(Long transporterId, String address, String username, String password)
            throws ExportBackupManagementException;

    ConnectionCheckingResponse checkNfsConnection(Long transporterId, String address, String advancedMountOptions)
            throws ExportBackupManagementException;
}
