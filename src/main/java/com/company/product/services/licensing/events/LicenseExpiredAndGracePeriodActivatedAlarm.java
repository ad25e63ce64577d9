/*
 * Builds a notification that the license has expired and a grace period is active. It has a fixed
 * title, and its description carries a relative rendering of the given time plus the product sales
 * email taken from the branding resolver.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractJobEvent;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(
        uuid = "A7A52F23773F4F3CB9EF3E380F81F9CE",
        id = "lic16",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseExpiredAndGracePeriodActivatedAlarm extends AbstractJobEvent {

    public LicenseExpiredAndGracePeriodActivatedAlarm(BrandingResolver brandingResolver, DateTime when) {
        // Rendered once and passed as the first description argument. brandingResolver must be
        // non-null because it is dereferenced for the sales email.
        Object expiresHumanReadable = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic16.title");
        setL7Description("notification.lic16.text", expiresHumanReadable, brandingResolver.getProductSalesEmail());
    }

}
