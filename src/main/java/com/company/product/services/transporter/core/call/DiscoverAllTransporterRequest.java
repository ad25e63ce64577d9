/*
 * Options for discovering every transporter. It extends the async-capable request with four flags
 * that all start false, and two factory methods preset async mode and skipping on lock failure.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class DiscoverAllTransporterRequest extends AsyncSupportedRequest {
    /**
     * The class carries only getters, so each flag declares its own setter, which the class-level
     * Accessors makes chainable.
     */
    @Setter
    private boolean useKeyForTransporter = false;
    @Setter
    private boolean acceptAllCertificateForTransporter = false;
    @Setter
    private boolean discoverOnlyInIntermediateStatuses = false;
    @Setter
    private boolean injectKeyIfNotExist = false;

    /**
     * Builds an async request that skips on lock failure. The cast narrows the result of the
     * inherited setters back to this class.
     */
    public static DiscoverAllTransporterRequest buildAsyncIgnoreLocks() {
        return (DiscoverAllTransporterRequest) new DiscoverAllTransporterRequest()
                .setAsync(true)
                .setSkipOnLockFail(true);
    }

    /**
     * Works the same as buildAsyncIgnoreLocks, except that async is false; lock failures are still
     * skipped.
     */
    public static DiscoverAllTransporterRequest buildSyncIgnoreLocks() {
        return (DiscoverAllTransporterRequest) new DiscoverAllTransporterRequest()
                .setAsync(false)
                .setSkipOnLockFail(true);
    }
}
