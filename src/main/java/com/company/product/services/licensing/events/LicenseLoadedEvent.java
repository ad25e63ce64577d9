/*
 * Records that a product license was loaded for a tenant. It keeps the tenant identifier for later
 * readers and fills the description with the license type resolved by LicensingUtils, the owner
 * name and the uuid.
 */
package com.company.product.services.licensing.events;

import com.company.product.api.licensing.LicensingUtils;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

@EventObject(
        uuid = "8A9E9ED139C91C240139C91C24960001",
        id = "licensing.loaded",
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR}
)
public class LicenseLoadedEvent extends AbstractEvent {

    private final String tenantIdentifier;

    // A null license is accepted. Each of the three description arguments then becomes the
    // common.na key, so the description always receives exactly three arguments.
    public LicenseLoadedEvent(String tenantIdentifier, @N ProductLicense license) {
        this.tenantIdentifier = tenantIdentifier;
        setL7Title("event.licensing.event.licensing.loaded.title");
        setL7Description("event.licensing.event.licensing.loaded.text",
                license == null ? i18nKey("common.na") : LicensingUtils.resolveType(license),
                license == null ? i18nKey("common.na") : license.getOwnerName(),
                license == null ? i18nKey("common.na") : license.getUuid()
        );
    }

    // Returns the identifier exactly as given to the constructor; it does not appear in the title
    // or description.
    public String getTenantIdentifier() {
        return tenantIdentifier;
    }

}
