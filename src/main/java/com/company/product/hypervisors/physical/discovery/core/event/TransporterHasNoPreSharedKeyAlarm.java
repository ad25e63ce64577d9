/*
 * Builds a persistent alarm event raised for a physical discovery item whose transporter has no
 * pre-shared key. The constructor fills a localized title and a description that names the
 * transporter kind and the item's host, and it keeps the item id. getLParam and getRParam then
 * expose that id and the discovery item type uuid as the event's parameter pair.
 */
package com.company.product.hypervisors.physical.discovery.core.event;

import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

@EventObject(
        uuid = "C9ADEFDC421A3G2B9C3736CB53A4377A",
        id = "physical.discovery.item.transporter.has.no.preshared.key",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING}
)
public class TransporterHasNoPreSharedKeyAlarm extends AbstractEvent implements ParameterAware {

    private Long itemId;
    // Shared by every instance and resolved once when the class loads, so each alarm reports the
    // same type uuid as its right parameter.
    private static Long itemTypeUuid = PhysicalConstants.TYPE.PHYSICAL_DISCOVERY_ITEM.getTypeUuid();

    public TransporterHasNoPreSharedKeyAlarm(final PhysicalDiscoveryItem di, final TransporterHost transporterHost) {
        // Chooses the wording by transporter type: a PHYSICAL transporter is described as a
        // physical machine agent, and any other type as a generic transporter. Both constructor
        // arguments must be non-null, since both are dereferenced here and below.
        Object transporterType = TransporterHost.TYPE.PHYSICAL.equals(transporterHost.getType()) ?
                Lang.toKey("common.type.physical_machine_agent") : Lang.toKey("common.type.transporter");

        setL7Title("physical.event.di.update.failed.title");
        setL7Description("physical.event.di.update.failed.text11", transporterType, di.getHost());
        itemId = di.getId();
    }

    @Override
    public Long getLParam() {
        return itemId;
    }

    @Override
    public Long getRParam() {
        return itemTypeUuid;
    }
}
