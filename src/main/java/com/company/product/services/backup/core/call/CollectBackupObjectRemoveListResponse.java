/*
 * Holds the backups collected for a bulk removal.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * The backups a bulk removal would take.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CollectBackupObjectRemoveListResponse {

    /**
     * Starts as an empty list, so a response with nothing to remove holds an empty list rather
     * than null unless a setter replaces it.
     */
    private List<BackupObject> backups = new ArrayList<>();
}
