/*
 * Carries a single int day count as a transient, silent event with INFO as its only severity.
 * Lombok @Data supplies the getter, equals, hashCode and toString. It creates no setter, because
 * the field is final.
 */
package com.company.product.services.licensing.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;

import lombok.Data;

@Data
@EventObject(
        uuid = "0F52F38D9B894FB9878BC2E676C38F09",
        id = "licensing.expires.and.grace.period.days.changed",
        isTransient = true,
        isSilent = true,
        supportedSeverities = PlatformEventConstants.SEVERITY.INFO
)
public class LicenseExpiresAndGracePeriodDaysChangedEvent implements BasicEvent {

    private final int expiresAndGracePeriodDays;

    public LicenseExpiresAndGracePeriodDaysChangedEvent(int expiresAndGracePeriodDays) {
        this.expiresAndGracePeriodDays = expiresAndGracePeriodDays;
    }

    /**
     * Returns the Lombok toString, e.g.
     * LicenseExpiresAndGracePeriodDaysChangedEvent(expiresAndGracePeriodDays=30) for a value of
     * 30.
     */
    public String toEnglishString() {
        return toString();
    }

}
