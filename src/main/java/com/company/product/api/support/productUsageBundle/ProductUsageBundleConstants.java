package com.company.product.api.support.productUsageBundle;

/**
 * How a product usage bundle travels.
 */
public final class ProductUsageBundleConstants {

    private ProductUsageBundleConstants() {
    }

    /**
     * SERVER: this installation uploads the bundle; BROWSER: the bundle is encrypted and handed to
     * the user's browser, which sends it.
     */
    public enum TRANSFER_TYPE {
        SERVER,
        BROWSER
    }
}
