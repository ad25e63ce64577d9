/*
 * Builds a notification that the license will expire at the given time. The title holds a relative
 * date. The description holds that relative date, the absolute timestamp in format 7 and the
 * product sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8A9E9EEE423241D401423241D4300000",
        id = "lic10",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseWillExpireAlarm extends AbstractEvent {

    public LicenseWillExpireAlarm(BrandingResolver brandingResolver, DateTime when) {
        // Computed once and shared by the title and description, so both show the same relative
        // rendering of when.
        Object dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic10.title", dateRelated);
        setL7Description("notification.lic10.text",
                dateRelated,
                when.toString(LocaleUtils.getTimestampFormat7()),
                brandingResolver.getProductSalesEmail());
    }
}
