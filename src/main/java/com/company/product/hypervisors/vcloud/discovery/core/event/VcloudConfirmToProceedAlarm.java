package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Event raised when the user needs to confirm to proceed with the discovery item update.
 */
@EventObject(
        uuid = "f599e909ae754be58fb5c67b26cc99be",
        id = "vcloud.discovery.item.confirm.to.proceed",
        isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
                PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudConfirmToProceedAlarm  extends AbstractEvent implements ParameterAware {

    // Holds the discovery item's id, so the confirmation is tied to the item being updated.
    private Long lParam;
    // Static and fixed to the vCloud discovery item type, so every instance reports the same value
    // whatever the concrete type of di.
    private static Long rParam = VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM.getTypeUuid();
    
    /**
     * Initializing the event object with the given data.
     * 
     * @param di the discovery item
     * @param typeName the name of hypervisor type
     */
    public VcloudConfirmToProceedAlarm(VcloudDiscoveryItem di, Object typeName) {
        super();
        // Here the host goes into the title and the type name into the description; di must be
        // non-null.
        setL7Title("vcloud.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
        setL7Description("vcloud.event.di.update.confirm.to.proceed.text", typeName);
        
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
