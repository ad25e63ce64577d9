package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of an Oracle RMAN discovery item with its database (and the database's savepoints),
 * checked against the jobs that use it; the transporters of its host stop serving it.
 */
@Component("OracleRmanRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<OracleRmanDiscoveryItem> {

    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    /**
     * Savepoints belong to their database (cascade), so removing the database removes them.
     */
    @Override
    protected void removeDiscoveryItemContents(final OracleRmanDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            // the transporters that serve the database no longer list it (they stay, as the removal request says)
            List<TransporterHost> transporters = discoveryItem.getId() == null ? List.of()
                    : oracleRmanTransporterHostService.getTransportersByDi(discoveryItem);
            gr.write(() -> {
                OracleRmanDiscoveryItem di = gr.reattach(discoveryItem);
                if (di != null) {
                    gr.remove(gr.getMultipleByAttribute(OracleRmanDatabase.class, null, OracleRmanDatabase.COLUMN_DI, di));
                    for (TransporterHost th : transporters) {
                        TransporterHost local = gr.reattach(th);
                        local.getOracleRmanDeploymentInfo().getDiscoveryItems().removeIf(item -> item.getId().equals(di.getId()));
                        gr.save(local);
                    }
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
