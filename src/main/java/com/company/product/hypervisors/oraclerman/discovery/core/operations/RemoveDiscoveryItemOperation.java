package com.company.product.hypervisors.oraclerman.discovery.core.operations;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.stereotype.Component;

/**
 * Removal of an Oracle RMAN discovery item with its database (and the database's savepoints),
 * checked against the jobs that use it.
 */
@Component("OracleRmanRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<OracleRmanDiscoveryItem> {

    /**
     * Savepoints belong to their database (cascade), so removing the database removes them.
     */
    @Override
    protected void removeDiscoveryItemContents(final OracleRmanDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                OracleRmanDiscoveryItem di = gr.reattach(discoveryItem);
                if (di != null) {
                    gr.remove(gr.getMultipleByAttribute(OracleRmanDatabase.class, null, OracleRmanDatabase.COLUMN_DI, di));
                }
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
