/*
 * Describes discovery of one backup repository: the repository, a discovery type and fallback, and
 * two ignore flags. Each public factory passes refresh or full and async or sync to build. Every
 * one yields a silent request that skips on lock failure.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class DiscoverBackupRepositoryRequest extends AsyncSupportedRequest {
    public enum DISCOVERY_TYPE {
        FULL, REFRESH
    }

    private BackupRepository br;
    private DISCOVERY_TYPE discoveryType = DISCOVERY_TYPE.FULL;
    private DISCOVERY_TYPE discoveryFallbackType = DISCOVERY_TYPE.REFRESH;
    private boolean ignoreDetached = false;
    private boolean ignoreAzurePageBlobRepositoryAlarm = false;

    public static DiscoverBackupRepositoryRequest buildSilentAsyncRefresh(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.REFRESH, true);
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncRefresh(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.REFRESH, false);
    }

    public static DiscoverBackupRepositoryRequest buildSilentAsyncFull(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.FULL, true);
    }

    public static DiscoverBackupRepositoryRequest buildSilentSyncFull(BackupRepository br) {
        return build(br, DISCOVERY_TYPE.FULL, false);
    }

    /**
     * Sets only the repository and type, so the fallback stays REFRESH and both ignore flags stay
     * false. The inherited setters are called on r only for their effect, so no cast is needed.
     */
    private static DiscoverBackupRepositoryRequest build(BackupRepository br, DISCOVERY_TYPE type, boolean async) {
        DiscoverBackupRepositoryRequest r = new DiscoverBackupRepositoryRequest().setBr(br).setDiscoveryType(type);
        r.setAsync(async).setSkipOnLockFail(true).setSilent(true);
        return r;
    }
}
