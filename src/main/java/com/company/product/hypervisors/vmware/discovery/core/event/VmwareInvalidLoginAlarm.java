/*
 * Raises a non-transient alarm for a VMware discovery item whose login failed. The title uses the
 * shared failure key with the type name, and the description is a fixed key with no arguments.
 * getLParam returns the item id captured in the constructor, and getRParam returns a class-wide
 * discovery-item type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0076", id = "vmware.discovery.item.invalid.login", 
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmwareInvalidLoginAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is computed once at class initialization and is the same value for every
    // instance.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();
    
    public VmwareInvalidLoginAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text10");
        // A null item throws a NullPointerException here, after the title and description have
        // already been set.
        this.lParam = di.getId();
    }

    @Override
    public Long getLParam() {
        return this.lParam;
    }

    @Override
    public Long getRParam() {
        return rParam;
    }
}
