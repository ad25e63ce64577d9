/*
 * Defines a unique notification event, allowed at info, warning or error severity, whose
 * description key is filled with the product's sales email address obtained from the branding
 * resolver at construction.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The maintenance and subscription of the licence have ended.
 */
@EventObject(
        uuid = "FDDE0B8F0DFA46FDA0E5177570226A69",
        id = "lic.maintenance.subscription.ended",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MaintenanceAndSubscriptionHasEndedAlarm extends AbstractEvent {

    // The title key takes no parameter; only the description gets the email.
    public MaintenanceAndSubscriptionHasEndedAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.lic.maintenance.subscription.ended.title");
        setL7Description("notification.lic.maintenance.subscription.ended.text", brandingResolver.getProductSalesEmail());
    }
}
