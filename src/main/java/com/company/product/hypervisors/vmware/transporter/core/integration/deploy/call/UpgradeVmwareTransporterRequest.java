package com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call;

import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;

import lombok.NoArgsConstructor;

/**
 * Upgrade of a transporter running in a VMware VM, or installation of one of its components (the
 * journal service of real-time replication). Setters of the base class chain and return the base
 * type; the overrides below keep this type for chained calls.
 */
@NoArgsConstructor
public class UpgradeVmwareTransporterRequest extends UpgradeTransporterRequest {

    @Override
    public UpgradeVmwareTransporterRequest setTransporterHost(com.company.product.services.transporter.transporterHost.model.TransporterHost transporterHost) {
        super.setTransporterHost(transporterHost);
        return this;
    }

    @Override
    public UpgradeVmwareTransporterRequest setProgressListener(com.company.product.services.core.progress.ProgressListener progressListener) {
        super.setProgressListener(progressListener);
        return this;
    }
}
