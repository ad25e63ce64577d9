package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Raised when the discovery could not authenticate with the vCloud server using the provided credentials.
 */
@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21002",
        id = "vcloud.discovery.invalid.auth",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudDiscoveryInvalidAuthAlarm  extends AbstractEvent implements ParameterAware {

    // Holds the discovery item's id, so the event points at the item whose credentials were
    // rejected.
    private Long lParam;
    private Long rParam;
    
    /**
     * Initializing the event object with the given data.
     * 
     * @param di the discovery item
     * @param typeName the name of hypervisor type
     */
    public VcloudDiscoveryInvalidAuthAlarm(final VcloudDiscoveryItem di, Object typeName) {
        super();
        // The title takes the item's name, not its host, followed by the type name; the
        // description key is set with no arguments.
        setL7Title("vcloud.event.di.update.failed.auth.title", di.getName(), typeName);
        setL7Description("vcloud.event.di.update.failed.auth.text");
        
        lParam = di.getId();
        // Derived from the inventory type of di itself, so it follows the item's concrete type.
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
