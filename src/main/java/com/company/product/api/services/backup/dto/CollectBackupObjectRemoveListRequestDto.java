package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Asks which backups of a repository a bulk removal would take: all of them, those no job uses,
 * or those no job uses that were not updated for olderThanDays days.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectBackupObjectRemoveListRequestDto {

    public enum REMOVE_OPTION {
        ALL_BACKUPS,
        NO_JOB_BACKUPS,
        NO_JOB_BACKUPS_OLDER_THAN
    }

    private Long backupRepositoryId;
    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;
}
