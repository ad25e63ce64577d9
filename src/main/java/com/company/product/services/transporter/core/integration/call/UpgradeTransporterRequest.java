package com.company.product.services.transporter.core.integration.call;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Upgrade a transporter to the version of the server, through the proxy transporter when it has one.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class UpgradeTransporterRequest {

    private TransporterHost transporterHost;
    private ProgressListener progressListener;
    private TransporterHost proxyTransporterHost;
    private DiscoverTransporterRequest.UPGRADE_MODE upgradeMode = DiscoverTransporterRequest.UPGRADE_MODE.NONE;
    /**
     * How to sign in to the host when the upgrade runs over SSH or SMB; null to go through the transporter itself.
     */
    private EntranceCredentials entranceCredentials;
}
