package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

/**
 * Alarm tied to one discovery item. lParam is the item's id, and rParam is the discovery item type
 * uuid, computed once and shared by every instance.
 */
@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0074", id = "vmware.discovery.item.free.esxi.version.not.supported",
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class FreeEsxiVersionNotSupportedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    private static final Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null because its id is read here. typeName feeds only the title.
    public FreeEsxiVersionNotSupportedAlarm(VmwareDiscoveryItem di, I18nKey typeName){
        setL7Title("vmware.event.di.update.failed.title", typeName);
        // The two version literals are passed as message arguments in this order. Editing them
        // changes the shown text without touching the key.
        setL7Description("vmware.event.di.update.failed.text6", "5.5", "9.1.0");
        this.lParam = di.getId();
    }

    public Long getLParam(){
        return this.lParam;
    }

    public Long getRParam(){
        return rParam;
    }
}
