package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.services.core.request.VolatileObjectAwareRequest;
import com.company.product.services.hypervisor.interfaces.SourceItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Removal of a Cloud Director vApp or VM: from the cloud, from the inventory, or both. When the
 * removal fails, the object can be reported as a volatile object so it is cleaned up later.
 */
@Getter
@Setter
@Accessors(chain = true)
public class DestroySourceItemRequest extends VolatileObjectAwareRequest {

    public enum DESTROY_TYPE {
        /** Forget the item in the inventory only. */
        INVENTORY_ONLY,
        /** Delete the item in the cloud only. */
        PHYSICAL_ONLY,
        /** Delete it in the cloud and forget it in the inventory. */
        BOTH
    }

    private SourceItem sourceItem;
    private DESTROY_TYPE destroyType = DESTROY_TYPE.BOTH;
    private boolean createVolatileObjectOnFailure;
}
