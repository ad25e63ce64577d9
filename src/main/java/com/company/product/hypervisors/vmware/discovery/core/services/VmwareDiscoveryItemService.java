package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stored VMware discovery items (vCenters and ESXi hosts added to the product).
 */
@Service("VmwareDiscoveryItemService")
public class VmwareDiscoveryItemService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /** How many vCenters and ESXi hosts are added. */
    public long getDiscoveredItemCount() {
        try {
            final Object[] result = new Object[1];
            gr.read(() -> result[0] = (long) gr.getInstanceCount(VmwareDiscoveryItem.class));
            return (Long) result[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the item's state; with refreshTenants the copies of the item in tenants follow.
     */
    public void setState(VmwareDiscoveryItem di, Stateful.STATE state, boolean refreshTenants) throws Exception {
        gr.write(() -> {
            VmwareDiscoveryItem local = gr.reattach(di);
            if (local != null && local.getStateInfo() != null && local.getState() != state) {
                local.getStateInfo().setState(state);
                gr.save(local);
                alerter.l7info("vmware.services.discovery.state.changed", local.getName(), state);
            }
        });
    }
}
