/*
 * Builds a notification that maintenance and subscription will end at the given time. The relative
 * date goes only into the title, and the description carries only the product sales email.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;

@EventObject(
        uuid = "8A9E9EEE423242F401423241D4300011",
        id = "lic133",
        dismissible = false,
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class MaintenanceAndSubscriptionWillEndAlarm extends AbstractEvent {

    public MaintenanceAndSubscriptionWillEndAlarm(BrandingResolver brandingResolver, DateTime when) {
        Object dateRelated = RenderingUtils.dateStrShortRelated(when);
        setL7Title("notification.lic133.title", dateRelated);
        // brandingResolver must be non-null, as it is dereferenced here. The description takes no
        // date argument.
        setL7Description("notification.lic133.text", brandingResolver.getProductSalesEmail());
    }

}
