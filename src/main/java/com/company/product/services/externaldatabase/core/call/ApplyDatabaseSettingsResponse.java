/*
 * Outcome of applying database settings: a connected flag and a reason. The private constructor
 * means instances come only from fail or succeed.
 */
package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ApplyDatabaseSettingsResponse {

    /**
     * For a boolean field named isConnected, Lombok generates isConnected() and setConnected(),
     * which is the setter the factories call.
     */
    private boolean isConnected;
    private String reason;

    private ApplyDatabaseSettingsResponse() {
    }

    public static ApplyDatabaseSettingsResponse fail(String reason) {
        return new ApplyDatabaseSettingsResponse().setConnected(false).setReason(reason);
    }

    public static ApplyDatabaseSettingsResponse succeed() {
        // Success stores an empty reason rather than null, so callers can read it without a null
        // check.
        return new ApplyDatabaseSettingsResponse().setConnected(true).setReason("");
    }

}
