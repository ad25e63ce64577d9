/*
 * Defines a unique notification event, allowed at info, warning or error severity, whose text key
 * takes one parameter, the sales email address from the branding resolver.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence counts units differently from the active licence and cannot replace it.
 */
@EventObject(
        uuid = "C25EC118D29F4121AB350A48DA670DF3",
        id = "lic.incompatible",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseIncompatibleAlarm extends AbstractEvent {

    // The email is resolved when the alarm is constructed and stored as a plain string argument.
    public LicenseIncompatibleAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.lic.incompatible.title");
        setL7Description("notification.lic.incompatible.text", brandingResolver.getProductSalesEmail());
    }
}
