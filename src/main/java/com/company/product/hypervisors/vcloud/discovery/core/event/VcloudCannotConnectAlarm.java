/*
 * Builds a persistent alarm raised when a discovery item's vCloud host cannot be reached. The
 * constructor sets a localized title and description from message keys. It then records the item's
 * id and its inventory type UUID, which the ParameterAware getters return unchanged.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when the discovery cannot connect to the vCloud host.
 */
@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21001",
        id = "vcloud.discovery.cannot.connect",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudCannotConnectAlarm  extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    /**
     * Initialize the event object with the given data.
     *
     * @param di the discovery item
     * @param typeName the name of hypervisor type
     */
    public VcloudCannotConnectAlarm(final VcloudDiscoveryItem di, Object typeName) {
        super();
        
        setL7Title("vcloud.event.di.update.failed.title", typeName);
        // The title key is the same one the refused, timeout and permission alarms use, so only
        // this description key and its host argument set this alarm's text apart.
        setL7Description("vcloud.event.di.failed.cannot.connect.text", di.getHost());
        
        lParam = di.getId();
        // The type UUID is resolved from the item instance at construction; a null item has
        // already failed at getHost() above.
        rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
    }

    @Override
    public Long getLParam() {
        return lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }

}
