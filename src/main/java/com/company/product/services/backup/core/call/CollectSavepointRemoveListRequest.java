/*
 * Carries the repository and the removal option from which the recovery points for a bulk removal
 * are collected, with an optional day count; the Lombok setters return this for chaining.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Which recovery points of the repository a bulk removal would take.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectSavepointRemoveListRequest {

    public enum REMOVE_OPTION {
        SAVEPOINTS_OLDER_THAN,
        CORRUPTED_SAVEPOINTS,
        EXPIRED_SAVEPOINTS
    }

    private BackupRepository br;
    private REMOVE_OPTION removeOption;
    /**
     * This is a boxed Integer, so an unset count stays null rather than 0.
     */
    private Integer olderThanDays;
}
