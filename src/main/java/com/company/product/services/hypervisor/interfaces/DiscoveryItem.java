/*
 * Contract for a discovery item: an identifiable, hierarchical, stateful object that may use a
 * proxy transporter and can be flagged against modification.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CommonUtils;

public interface DiscoveryItem extends Identifiable, Hierarchical, Stateful, ProxyTransporterAware {

    boolean getPreventModification();

    DiscoveryItemStateInfo getStateInfo();

    /**
     * True only when the given item resolves to a discovery item with the same inventory type and
     * the same id as this one; a null item gives false.
     */
    default boolean sharesSameDiscoveryItem(Hierarchical item) {
        if (item == null) {
            return false;
        }
        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);
        return di != null && typeInfoDi.getType().equals(typeInfoThis.getType()) && di.getId().equals(this.getId());
    }

}
