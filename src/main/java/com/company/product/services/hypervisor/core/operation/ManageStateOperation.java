package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the state record of discovery items: the progress of a running refresh and the alert of a
 * failed one. Each change is saved in its own write transaction.
 */
@Component
public class ManageStateOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Attaches the alert to the item; a null alert clears it.
     */
    public void attachAlert(DiscoveryItem di, Alert alert) throws HypervisorDiscoveryServiceException {
        update(di, stateInfo -> stateInfo.setAlert(alert));
    }

    /**
     * Sets the progress (0-100) of the item's running refresh; null when none runs.
     */
    public void setProgress(DiscoveryItem di, Integer progress) throws HypervisorDiscoveryServiceException {
        update(di, stateInfo -> stateInfo.setProgress(progress));
    }

    private void update(DiscoveryItem di, java.util.function.Function<DiscoveryItemStateInfo, DiscoveryItemStateInfo> change)
            throws HypervisorDiscoveryServiceException {
        if (di == null) {
            return;
        }
        try {
            gr.write(() -> {
                DiscoveryItem local = gr.reattach(di);
                if (local != null && local.getStateInfo() != null) {
                    gr.save(change.apply(local.getStateInfo()));
                }
            });
        } catch (Exception e) {
            throw new HypervisorDiscoveryServiceException(e);
        }
    }
}
