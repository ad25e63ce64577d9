/*
 * Raises a non-transient alarm when a VMware discovery item fails on an unsupported version. It
 * uses the shared failure title and a description that takes the type name and two literal version
 * strings. The item id is stored per instance, while the type uuid is a class-wide constant.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0075", id = "vmware.discovery.item.version.not.supported", 
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmwareVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();
    
    public VmwareVersionNotSupportedAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // The arguments go in this order: type name, then "5.5", then "9.1.0". Reordering them
        // changes which value fills each position of the localized text.
        setL7Description("vmware.event.di.update.failed.text5", typeName, 
                "5.5",
                "9.1.0");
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
