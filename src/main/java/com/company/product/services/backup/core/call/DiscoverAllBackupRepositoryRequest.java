/*
 * Describes a discovery run across all backup repositories. It defaults to full discovery with
 * refresh as the fallback and does not skip busy transporters. The two factories build async or
 * sync variants that skip on lock failure.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoverAllBackupRepositoryRequest extends AsyncSupportedRequest {
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType = DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.FULL;
    private DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType = DiscoverBackupRepositoryRequest.DISCOVERY_TYPE.REFRESH;
    private boolean skipOnTransporterBusyWithJob = false;

    public static DiscoverAllBackupRepositoryRequest buildAsyncIgnoreLocks() {
        DiscoverAllBackupRepositoryRequest r = new DiscoverAllBackupRepositoryRequest();
        // The chained setters are inherited, so the cast narrows their result back to this type.
        return (DiscoverAllBackupRepositoryRequest) r.setAsync(true).setSkipOnLockFail(true);
    }

    public static DiscoverAllBackupRepositoryRequest buildSyncIgnoreLocks() {
        DiscoverAllBackupRepositoryRequest r = new DiscoverAllBackupRepositoryRequest();
        return (DiscoverAllBackupRepositoryRequest) r.setAsync(false).setSkipOnLockFail(true);
    }
}
