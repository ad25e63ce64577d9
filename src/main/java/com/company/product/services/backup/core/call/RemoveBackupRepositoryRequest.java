/*
 * Request to remove a backup repository, built empty through the no-argument constructor and
 * filled through chained setters; equality ignores superclass state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@EqualsAndHashCode(callSuper = false)
@NoArgsConstructor
@Accessors(chain = true)
public class RemoveBackupRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;

    /**
     * Starts true, so a caller wanting false must call setDestroy(false).
     */
    private boolean destroy = true;
}
