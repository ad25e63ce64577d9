package com.company.product.services.licensing.instrumentation;

/**
 * An object that a licence change can disable (users, roles, AD domains and groups the licence
 * no longer covers).
 */
public interface LicensedAware {

    /**
     * @return true when the object is disabled because the licence does not allow it
     */
    Boolean getDisabledByUnsupportedLicense();
}
