/*
 * Defines a unique notification event that its annotation marks as not dismissible, allowed at
 * info, warning or error severity; its text key is filled with the product's sales email address.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The licence has expired and its grace period has ended; the product runs in limited mode.
 */
@EventObject(
        uuid = "EDA75F60425441FDABD4E5AE4AE12734",
        id = "lic.has.expired",
        unique = true,
        dismissible = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseHasExpiredAlarm extends AbstractEvent {

    // The resolver is read once here, so the email in the text is the one current when the alarm
    // is built.
    public LicenseHasExpiredAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.lic.has.expired.title");
        setL7Description("notification.lic.has.expired.text", brandingResolver.getProductSalesEmail());
    }
}
