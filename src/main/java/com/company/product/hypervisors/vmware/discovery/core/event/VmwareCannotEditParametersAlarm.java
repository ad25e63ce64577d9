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
@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0077", id = "vmware.discovery.item.cannot.edit.parameters", isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmwareCannotEditParametersAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();

    // di must not be null because its id is read here. Unlike the other alarms, typeName is passed
    // to both the title and the description.
    public VmwareCannotEditParametersAlarm(VmwareDiscoveryItem di, I18nKey typeName){
        super();
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text2", typeName);
        this.lParam = di.getId();
    }

    public Long getLParam(){
        return this.lParam;
    }

    public Long getRParam(){
        return rParam;
    }
}
