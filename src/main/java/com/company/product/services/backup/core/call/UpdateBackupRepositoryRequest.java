package com.company.product.services.backup.core.call;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Edits the repository of the id; the new settings become its desired settings until the edit is
 * applied by the next attach.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class UpdateBackupRepositoryRequest extends CreateBackupRepositoryRequest {

    private Long id;

    public UpdateBackupRepositoryRequest setId(Long id) {
        this.id = id;
        return this;
    }
}
