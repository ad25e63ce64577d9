/*
 * Defines a unique notification event, allowed at three severities, whose text lists, per
 * protected unit type, the units used against the licence limit.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.licensing.core.model.ProtectedUsageLimitInfo;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The units in use exceed the limits of the licence to install.
 */
@EventObject(
        uuid = "4925D71F34C9484C8FB5C815D7666C5B",
        id = "lic.not.enough.units",
        unique = true,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseHasNotEnoughUnitsAlarm extends AbstractEvent {

    public LicenseHasNotEnoughUnitsAlarm(List<ProtectedUsageLimitInfo> protectedUsageLimitInfos) {
        setL7Title("notification.lic.not.enough.units.title");
        setL7Description("notification.lic.not.enough.units.text", describe(protectedUsageLimitInfos));
    }

    // Formats each info as type, used count and limit, joined by comma and space; a null limit
    // prints as a dash, so two infos give "A: 12 / 10, B: 3 / -", and an empty list gives an empty
    // string.
    private static String describe(List<ProtectedUsageLimitInfo> infos) {
        return infos.stream()
                .map(info -> info.getUnitType() + ": " + info.getUsed() + " / " + (info.getLimit() == null ? "-" : String.valueOf(info.getLimit())))
                .collect(Collectors.joining(", "));
    }
}
