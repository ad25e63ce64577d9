package com.company.product.api.services.backup;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionDto;
import com.company.product.api.services.backup.dto.ImportRepositorySessionStateDto;

/**
 * Interactive import of an existing repository: the import is begun, its state polled (refresh
 * progress, recovery points whose retention has expired), then completed with the chosen action
 * for expired recovery points, or cancelled.
 */
public interface BackupImportManagement {

    ImportRepositorySessionDto beginImport(BackupRepositoryDto instance) throws BackupImportManagementException;

    ImportRepositorySessionStateDto getImportState(String sessionUuid) throws BackupImportManagementException;

    void completeImport(String sessionUuid, ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION action) throws BackupImportManagementException;

    void cancelImport(String sessionUuid) throws BackupImportManagementException;
}
