/*
 * Defines a unique notification event, allowed at info, warning or error severity, whose
 * description key is filled with the sales email address supplied by the branding resolver.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The maintenance of the licence ended before this product version was released.
 */
@EventObject(
        uuid = "1B92EF758074445180D6811733AB8326",
        id = "lic.invalid.med",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseHasInvalidMedAlarm extends AbstractEvent {

    // The resolver must not be null: its sales email is read directly as the text's single
    // parameter.
    public LicenseHasInvalidMedAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.lic.invalid.med.title");
        setL7Description("notification.lic.invalid.med.text", brandingResolver.getProductSalesEmail());
    }
}
