/*
 * Converts a repository DTO into the OpenBackupRepositoryRequest that BackupImportFacade hands to
 * the import session service.
 */
package com.company.product.services.backup.facade;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.services.backup.core.call.OpenBackupRepositoryRequest;

public interface OpenRepositoryRequestFactory {

    OpenBackupRepositoryRequest toOpenRequest(BackupRepositoryDto instance);
}
