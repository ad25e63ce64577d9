/*
 * Holds the repository and backup object for a migration request and inherits its parent's async
 * handling. Chained setters return this type.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Fields required to migrate object to federated repository
 */
@Data
@Accessors(chain = true)
public class MigrateFederatedRepositoryRequest  extends AsyncSupportedRequest {

    private BackupRepository backupRepository;
    private BackupObject backupObject;
}
