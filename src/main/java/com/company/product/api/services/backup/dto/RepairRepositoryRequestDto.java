package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Repairs a repository with object lock, or only one backup of it when backupObjectId is set (the
 * two overwrite flags then do not apply).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RepairRepositoryRequestDto {

    private Long repositoryId;
    private Long backupObjectId;
    private boolean overwriteRepositoryMetadata;
    private boolean overwriteRecoveredBackupObject;
    private boolean deleteNonRecoverableObject;
    private boolean verifyBackupObject;
}
