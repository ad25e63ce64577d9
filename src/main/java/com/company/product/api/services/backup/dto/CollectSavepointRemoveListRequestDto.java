package com.company.product.api.services.backup.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Asks which recovery points of a repository a bulk removal would take: those older than
 * olderThanDays days, the corrupted ones, or those whose retention has expired.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectSavepointRemoveListRequestDto {

    public enum REMOVE_OPTION {
        SAVEPOINTS_OLDER_THAN,
        CORRUPTED_SAVEPOINTS,
        EXPIRED_SAVEPOINTS
    }

    private Long backupRepositoryId;
    private REMOVE_OPTION removeOption;
    private Integer olderThanDays;
}
