/*
 * Builds a non-transient alarm asking for confirmation before a VMware discovery item proceeds.
 * Its localized title names the item's host and the type name, and its description takes the type
 * name plus two literal version strings. The ParameterAware getters return the item id captured at
 * construction and a fixed discovery-item type uuid, which together tie the event back to the
 * item.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;

@EventObject(uuid = "8A9E9EEF3D922965013D93053FBA0275", id = "vmware.discovery.item.confirm.to.proceed", 
        isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmwareConfirmToProceedAlarm extends AbstractEvent implements ParameterAware {

    private final Long lParam;
    // Static, so it is read once when the class initializes and is shared by every instance of
    // this alarm.
    private final static Long rParam = VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM.getTypeUuid();
    
    public VmwareConfirmToProceedAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        // di.getHost() runs before anything else, so a null item throws a NullPointerException
        // before any title or field is set.
        setL7Title("vmware.event.di.update.confirm.to.proceed.title", di.getHost(), typeName);
        setL7Description("vmware.event.di.update.confirm.to.proceed.text", typeName, 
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
