package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when the discovery item's host is not a valid target host.
 */
@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21010",
        id = "vcloud.discovery.invalid.target.host",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class InvalidTargetHostAlarm  extends AbstractEvent implements ParameterAware {

    // Holds the discovery item's id, so the event points at the item whose host was rejected.
    private Long lParam;
    private Long rParam;
    
    /**
     * Initializing the event object with the given data.
     * 
     * @param di the discovery item
     * @param typeName the name of hypervisor type
     */
    public InvalidTargetHostAlarm(VcloudDiscoveryItem di, Object typeName) {
        super();
        
        // The type name fills the title key and the item's host fills the description key; di must
        // be non-null since its getters are called directly.
        setL7Title("vcloud.event.di.cannot.add.title", typeName);
        setL7Description("vcloud.event.di.invalid.target.host", di.getHost());
        
        lParam = di.getId();
        // Looked up from the instance's own inventory type, so it follows the concrete type of di.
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
