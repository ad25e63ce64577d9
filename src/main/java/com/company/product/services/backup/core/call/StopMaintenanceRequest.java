/*
 * Async-capable request whose repository is fixed by the constructor; the interrupted flag and
 * reason are set afterwards through chained setters.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StopMaintenanceRequest extends AsyncSupportedRequest {

    private final BackupRepository br;
    /**
     * Boxed, so it stays null until set.
     */
    private Boolean interrupted;
    private Object reason;

}
