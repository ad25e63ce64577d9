/*
 * Defines a non-transient event for an Oracle RMAN discovery item that has no pre-shared key for
 * its transporter. The constructor picks a label for the kind of transporter host and fills the
 * localized title and description. It also records the item's id. The event exposes that id and a
 * fixed type id as its two parameters.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.event;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(uuid = "C9ADEFDC421A5E2B9C3736CB53A4377A",
        id = "oracle.rman.discovery.item.transporter.has.no.preshared.key",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR,
                PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so every instance returns the same physical discovery item type uuid, read once when
    // the class loads.
    private static Long rParam = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public TransporterHasNoPreSharedKeyAlarm(OracleRmanDiscoveryItem di,
                                        TransporterHost transporterHost) {
        super();
        // The constant comes first in equals, so a host whose type is null gets the transporter
        // label. Only the PHYSICAL type gets the physical machine agent label.
        I18nKey transporterType = TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType()) ?
                Lang.toKey("common.type.physical_machine_agent") : Lang.toKey("common.type.transporter");
        setL7Title("oracle.rman.event.di.update.failed.title");
        // The transporter label and the item's host fill the description arguments in that order.
        setL7Description("oracle.rman.event.di.update.failed.text8", transporterType, di.getHost());
        this.lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }
}
