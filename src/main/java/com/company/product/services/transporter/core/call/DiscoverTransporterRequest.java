/*
 * Options for discovering one transporter host: the target, an optional proxy, an upgrade mode
 * defaulting to NONE, key and certificate flags, and vid and job identifiers. All of these are set
 * through chainable setters.
 */
package com.company.product.services.transporter.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Setter
@Getter
@NoArgsConstructor
public class DiscoverTransporterRequest extends AsyncSupportedRequest {
    private TransporterHost transporterHost;
    private UPGRADE_MODE upgradeMode = UPGRADE_MODE.NONE;
    private boolean useKeyForTransporter = false;
    private boolean acceptAllCertificateForTransporter = false;
    private boolean injectKeyIfNotExist = false;
    private String vid;
    private String jobUuid;
    private TransporterHost proxyTransporterHost;
    /**
     * Lombok drops the is prefix on boolean fields, so the accessors here are isForceUpgrade and
     * setForceUpgrade.
     */
    private boolean isForceUpgrade;

    public enum UPGRADE_MODE {
        NONE,
        MUST_UPGRADE_OUTDATED,
        TRY_UPGRADE_OUTDATED;

        /**
         * Returns true for both upgrade modes and false only for NONE. For example,
         * TRY_UPGRADE_OUTDATED returns true.
         */
        public boolean upgradeIsPending() {
            return MUST_UPGRADE_OUTDATED == this
                    || TRY_UPGRADE_OUTDATED == this;
        }
    }
}
