package com.company.product.services.deploy.core.model;

/**
 * Options of the Linux transporter installer; injectKey makes the installer create a pre-shared key.
 */
public class TransporterPackageOptions extends PackageOptions<TransporterPackageOptions> {

    private boolean injectKey;

    public boolean isInjectKey() {
        return injectKey;
    }

    public TransporterPackageOptions setInjectKey(boolean injectKey) {
        this.injectKey = injectKey;
        return this;
    }
}
