package com.company.product.services.licensing.core.model;

import com.company.product.services.multitenancy.util.TenantLocal;

/**
 * The loaded licensing state of each tenant. Installing a licence and reloading a state lock
 * STATE while they switch it.
 */
public final class LicensingStateHolder {

    public static final TenantLocal<LicensingState> STATE = new TenantLocal<>();

    private LicensingStateHolder() {
    }
}
