/*
 * Returns the created or updated backup object together with the savepoints that could not be
 * found, via Lombok getters and an all-fields constructor.
 */
package com.company.product.services.backup.object.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class CreateOrUpdateBackupObjectResponse {
    private BackupObject backupObject;
    private List<Savepoint> notFoundSavepoints;

}
