package com.company.product.hypervisors.vcloud.discovery.core.event;

import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Discovery item event for failing when trying to add a Discovery Item for a vCloud server
 * with a version that is not supported.
 */
@EventObject(
    uuid = "0d51cbbf157c4f5aa344f5037c306e64",
    id = "vcloud.discovery.item.version.not.supported",
    isTransient = false,
    supportedSeverities = {PlatformEventConstants.SEVERITY.INFO,
            PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VcloudVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    // Holds the discovery item's id, so the event points at the item whose server version was
    // rejected.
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
    public VcloudVersionNotSupportedAlarm(VcloudDiscoveryItem di, Object typeName) {
        super();
        setL7Title("vcloud.event.di.update.failed.title", typeName);
        // The type name fills both the title and the description keys; the host is not passed to
        // either.
        setL7Description("vcloud.event.di.update.failed.text5", typeName);
        
        lParam = di.getId();
    }

    public Long getLParam() {
        return lParam;
    }

    public Long getRParam() {
        return rParam;
    }

}
