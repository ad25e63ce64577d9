package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Request to interrupt a space reclaim on a backup repository
 */
@Data
@Accessors(chain = true)
public class InterruptSpaceReclaimRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    /**
     * Free-form text; nothing here checks it for null or empty.
     */
    private String reason;
}
