package com.company.product.services.backup.repository.model;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Counts of damaged content of one repository, taken before and after a maintenance run to tell
 * whether the run found new damage or repaired some.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class RepositoryCorruptedInfo {

    private long totalNotFoundBackupObject;
    private long totalNotFoundSavepoint;
    private long totalCorruptedSavepoint;

    public boolean hasCorruption() {
        return totalNotFoundBackupObject > 0 || totalNotFoundSavepoint > 0 || totalCorruptedSavepoint > 0;
    }

    /**
     * True when this (later) count shows more damage of any kind than the earlier one.
     */
    public boolean isWorseThan(RepositoryCorruptedInfo before) {
        return before == null ? hasCorruption()
                : totalNotFoundBackupObject > before.totalNotFoundBackupObject
                || totalNotFoundSavepoint > before.totalNotFoundSavepoint
                || totalCorruptedSavepoint > before.totalCorruptedSavepoint;
    }
}
