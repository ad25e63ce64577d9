package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.inventory.core.type.InventoryTypeService;

/**
 * Discovery item event for failing discovery because the user does not have permission.
 */
@EventObject(
        uuid = "8A8380814F07F854014F099D1EA21007",
        id = "vcloud.discovery.no.permission",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudNoPermissionAlarm  extends AbstractEvent  implements ParameterAware {

    // Holds the discovery item's id, so the event points at the item whose user lacks permission.
    private Long lParam;
    private Long rParam;
    
    /**
     * Initializing the event object with the given data.
     * 
     * @param di the discovery item
     * @param typeName the name of hypervisor type
     */
    public VcloudNoPermissionAlarm(final VcloudDiscoveryItem di, Object typeName) {
        super();
        // Only the type name is passed, into the title; the description key is set with no
        // arguments, so no item detail appears in it.
        setL7Title("vcloud.event.di.update.failed.title", typeName);
        setL7Description("vcloud.event.di.failed.insufficient");
        
        lParam = di.getId();
        // Derived from the inventory type of di itself; di must be non-null since it is
        // dereferenced above.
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
