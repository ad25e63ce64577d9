/*
 * Deletes what discovery stored under an HPE 3PAR item, in this order: the datastore mappings of
 * its volumes, the volumes, then its hosts. removeDiscoveryItemContents overrides the base's hook
 * and does all of these deletes in one gr.write.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.operations;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParVolume;
import com.company.product.hypervisors.hpe3par.discovery.core.services.mapping.Hpe3ParVolumeVmwareDatastoreMappingService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of an HPE 3PAR discovery item with its hosts, volumes and their datastore mappings,
 * checked against the jobs that use it.
 */
@Component("Hpe3ParRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Hpe3ParDiscoveryItem> {

    @Autowired
    private Hpe3ParVolumeVmwareDatastoreMappingService mappingService;

    @Override
    protected void removeDiscoveryItemContents(final Hpe3ParDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                Hpe3ParDiscoveryItem di = gr.reattach(discoveryItem);
                // An item no longer stored has nothing left to delete.
                if (di == null) {
                    return;
                }
                // Ids are collected before any delete, because the mappings are found by volume
                // id.
                List<Hpe3ParVolume> volumes = gr.getMultipleByAttribute(Hpe3ParVolume.class, null, "discoveryItem", di);
                List<Long> volumeIds = new ArrayList<>();
                for (Identifiable volume : volumes) {
                    volumeIds.add(volume.getId());
                }
                // Mappings refer to volumes through getVolume, so they go before the volumes; an
                // array with no volumes passes an empty list, and removeByVolumeIds then does
                // nothing.
                mappingService.removeByVolumeIds(volumeIds);
                gr.remove(volumes);
                gr.remove(gr.getMultipleByAttribute(Hpe3ParHost.class, null, "discoveryItem", di));
            });
        } catch (Throwable t) {
            // Any failure, errors included, surfaces as the HypervisorDiscoveryServiceException
            // the override declares.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
