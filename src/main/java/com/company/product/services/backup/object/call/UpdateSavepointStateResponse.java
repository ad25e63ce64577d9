/*
 * Pairs a backup object with the savepoints not found while updating savepoint states; Lombok
 * generates getters and an all-fields constructor.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class UpdateSavepointStateResponse {
    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;
}
