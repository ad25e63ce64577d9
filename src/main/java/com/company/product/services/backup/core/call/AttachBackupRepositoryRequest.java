package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Attaches (and discovers) a repository. skipLocking is set by callers that already hold the
 * repository lock.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class AttachBackupRepositoryRequest extends AsyncSupportedRequest {

    private BackupRepository br;
    private boolean skipLocking;
}
