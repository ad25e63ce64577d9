/*
 * Defines an event, without the unique flag, that carries the tenant identifier and the installed
 * licence through its getters; its text names the licence owner and uuid.
 */
package com.company.product.services.licensing.events;

import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;


/**
 * A licence was installed for a tenant.
 */
@EventObject(
        uuid = "A5FED8062B1B4174AE457E7C1DDC2D1F",
        id = "licensing.new.license.installed",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class NewLicenseInstalledEvent extends AbstractEvent {

    private final String tenantIdentifier;
    private final ProductLicense license;

    // A null license is accepted: each text parameter falls back to the common.na key instead of
    // dereferencing it, and the field keeps the null.
    public NewLicenseInstalledEvent(String tenantIdentifier, ProductLicense license) {
        this.tenantIdentifier = tenantIdentifier;
        this.license = license;
        setL7Title("event.licensing.new.license.installed.title");
        setL7Description("event.licensing.new.license.installed.text", license == null ? i18nKey("common.na") : license.getOwnerName(), license == null ? i18nKey("common.na") : license.getUuid());
    }

    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

    public ProductLicense getLicense() {
        return license;
    }
}
