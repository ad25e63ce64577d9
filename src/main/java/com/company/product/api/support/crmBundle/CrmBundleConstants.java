package com.company.product.api.support.crmBundle;

/**
 * How a CRM (registration) bundle travels and which of the two bundles it is.
 */
public final class CrmBundleConstants {

    private CrmBundleConstants() {
    }

    /**
     * SERVER: this installation uploads the bundle; BROWSER: the bundle is encrypted and handed to
     * the user's browser, which sends it.
     */
    public enum TRANSFER_TYPE {
        SERVER,
        BROWSER
    }

    /**
     * INITIAL: the bundle sent at registration; LAST: the second bundle, once the product is
     * configured.
     */
    public enum ORDER_TYPE {
        INITIAL,
        LAST
    }
}
