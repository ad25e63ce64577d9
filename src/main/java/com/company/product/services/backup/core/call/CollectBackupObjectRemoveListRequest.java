/*
 * Carries the repository and the removal option from which the backups for a bulk removal are
 * collected, plus an optional day count; the Lombok setters return this, so calls can be chained.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Which backups of the repository a bulk removal would take.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectBackupObjectRemoveListRequest {

    public enum REMOVE_OPTION {
        ALL_BACKUPS,
        NO_JOB_BACKUPS,
        NO_JOB_BACKUPS_OLDER_THAN
    }

    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    /**
     * This is a boxed Integer, so an unset count stays null rather than 0.
     */
    private Integer olderThanDays;
}
