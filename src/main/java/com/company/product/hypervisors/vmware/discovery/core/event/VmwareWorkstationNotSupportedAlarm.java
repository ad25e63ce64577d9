/*
 * Raises a non-transient alarm for a VMware discovery item flagged as an unsupported workstation.
 * It uses the shared failure title with the type name and a fixed description key taking no
 * arguments. The getters expose the item id stored at construction and a static discovery-item
 * type uuid.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0073", id = "vmware.discovery.item.vmware.workstation.not.supported", 
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmwareWorkstationNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    // Static, so it is initialized once when the class loads and is shared by every instance.
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();
   
    public VmwareWorkstationNotSupportedAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text7");
        // A null item throws a NullPointerException only at this point, after the title and
        // description are already set.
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
