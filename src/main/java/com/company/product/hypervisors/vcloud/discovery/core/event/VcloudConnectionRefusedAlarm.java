/*
 * Builds a persistent alarm for a discovery item whose connection to the vCloud host was refused.
 * It runs the same steps as the other connection alarms: base event setup, then title and
 * description keys, then the item's id as left parameter and its inventory type UUID as right
 * parameter.
 */
package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when the connection to the vCloud host is refused.
 */
@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21003",
        id = "vcloud.discovery.cannot.connect.refused",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudConnectionRefusedAlarm  extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;
    
    /**
     * Initializing the event object with the given data.
     * 
     * @param di the discovery item
     * @param typeName the name of hypervisor type
     */
    public VcloudConnectionRefusedAlarm(VcloudDiscoveryItem di, Object typeName) {
        super();
        setL7Title("vcloud.event.di.update.failed.title", typeName);
        // This description key, which receives the item's host as its only argument, is the only
        // thing that sets this alarm apart from the cannot-connect and timeout alarms.
        setL7Description("vcloud.event.di.refused.cannot.connect.text", di.getHost());
        
        lParam = di.getId();
        // Unlike the confirm-to-proceed and version alarms, which read a static type constant,
        // this value is looked up from the item instance at construction.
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
