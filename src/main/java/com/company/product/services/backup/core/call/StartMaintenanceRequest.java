/*
 * Async-capable request carrying a target repository, a deadline and four boolean flags, all set
 * through chained setters that return the request.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class StartMaintenanceRequest extends AsyncSupportedRequest {

    private BackupRepository br;
    private DateTime deadline;
    /**
     * Protected so subclasses can read the flags directly; each is false until set.
     */
    protected boolean selfHealing;
    protected boolean spaceReclaim;
    protected boolean verifyBackups;
    protected boolean interruptSpaceReclaim;

}
