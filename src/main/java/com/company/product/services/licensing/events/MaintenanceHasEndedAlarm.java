/*
 * Defines a unique notification event, allowed at info, warning or error severity, whose
 * description key takes one parameter, the sales email address read from the branding resolver
 * when the alarm is built.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The maintenance of the licence has ended.
 */
@EventObject(
        uuid = "7EAFD8E7698D49B5AB4B92D83436FBA5",
        id = "lic.maintenance.ended",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MaintenanceHasEndedAlarm extends AbstractEvent {

    // The title key takes no parameter; only the description gets the email.
    public MaintenanceHasEndedAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.lic.maintenance.ended.title");
        setL7Description("notification.lic.maintenance.ended.text", brandingResolver.getProductSalesEmail());
    }
}
