/*
 * Defines a unique notification event, allowed at info, warning or error severity, whose
 * description key is filled with the sales email address read from the branding resolver at
 * construction.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * The trial licence was installed before and cannot be installed again.
 */
@EventObject(
        uuid = "3B57FF0619B946FEABE5B852083F36BE",
        id = "lic.trial.reinstall",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class TrialLicenseCannotBeReinstalledAlarm extends AbstractEvent {

    // The resolver must not be null, since its sales email is read directly for the text
    // parameter.
    public TrialLicenseCannotBeReinstalledAlarm(BrandingResolver brandingResolver) {
        setL7Title("notification.lic.trial.reinstall.title");
        setL7Description("notification.lic.trial.reinstall.text", brandingResolver.getProductSalesEmail());
    }
}
