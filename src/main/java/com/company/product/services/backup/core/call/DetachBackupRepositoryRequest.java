/*
 * Adds a detach reason to the attach request's fields; its setter returns this subtype so chained
 * calls keep it.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.StateInfo;

import lombok.Data;

@Data
public class DetachBackupRepositoryRequest extends AttachBackupRepositoryRequest {
    private StateInfo.DETACH_REASON detachReason;

    public DetachBackupRepositoryRequest setDetachReason(StateInfo.DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }
}
