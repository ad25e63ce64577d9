/*
 * Raises a non-transient alarm when discovery lacks permission on a VMware item. It reuses the
 * shared failure title key with the type name and a fixed description key. Both parameters are
 * instance fields filled in the constructor: the item id, and a type uuid looked up from the
 * item's own inventory type info.
 */
package com.company.product.hypervisors.vmware.discovery.core.event;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.ParameterAware;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.inventory.core.type.InventoryTypeService;

@EventObject(uuid = "37F93ECD50C24413A781992BED9ACB5C", id = "vmware.discovery.no.permission", 
isTransient = false, supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR, PlatformEventConstants.SEVERITY.WARNING})
public class VmwareNoPermissionAlarm extends AbstractEvent implements ParameterAware {

    private Long lParam;
    private Long rParam;

    public VmwareNoPermissionAlarm(VmwareDiscoveryItem di, I18nKey typeName) {
        setL7Title("vmware.event.di.update.failed.title", typeName);
        setL7Description("vmware.event.di.update.failed.text12");
        this.lParam = di.getId();
        // The uuid is resolved from the item instance through InventoryTypeService instead of a
        // class constant, so each alarm carries the type uuid of the very item it was built from.
        this.rParam = InventoryTypeService.getTypeInfoFromInstance(di).getType().getTypeUuid();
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
