/*
 * Builds a notification that maintenance will end at the given time. The title shows a relative
 * rendering of that time, and the description shows only the product sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8A9E9EEE423241D401423241D4300011",
        id = "lic13",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MaintenanceWillEndAlarm extends AbstractEvent {

    public MaintenanceWillEndAlarm(BrandingResolver brandingResolver, DateTime when) {
        Object dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic13.title", dateRelated);
        // Unlike the title, the description gets no date, only the sales email, so
        // brandingResolver must be non-null.
        setL7Description("notification.lic13.text", brandingResolver.getProductSalesEmail());
    }

}
