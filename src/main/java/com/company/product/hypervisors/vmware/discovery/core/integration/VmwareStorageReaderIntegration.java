/*
 * Serves datastores from DatastoreService through the HypervisorStorageReaderIntegration contract,
 * either all of them or only those for one discovery item. Each method casts every returned
 * element to Storage. When the service throws DatastoreServiceException, the method raises an
 * error alert on the discovery alerter and returns an empty list instead of passing the exception
 * on.
 */
package com.company.product.hypervisors.vmware.discovery.core.integration;

import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.util.logging.Alerter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareStorageReaderIntegration implements HypervisorStorageReaderIntegration {

    @Autowired
    private DatastoreService datastoreService;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Override
    public List<Storage> getAllStorage() {
        try {
            // The per-element cast throws ClassCastException for any element that is not a
            // Storage. Only DatastoreServiceException is caught here, so that exception reaches
            // the caller.
            return datastoreService.getAll().stream().map(obj -> (Storage) obj).collect(Collectors.toList());
        } catch (DatastoreServiceException e) {
            alerter.l7error("vmware.services.discovery.snapshot.cannot.get.all");
            // An empty list can mean there are no datastores or that the read failed. Only the
            // alert tells the two cases apart.
            return Collections.emptyList();
        }
    }

    @Override
    public List<Storage> getStorageByDi(DiscoveryItem discoveryItem) {
        try {
            return datastoreService.getByDi(discoveryItem).stream().map(obj -> (Storage) obj).collect(Collectors.toList());
        } catch (DatastoreServiceException exception) {
            // The discovery item is passed along with the message key, so the alert records which
            // item failed.
            alerter.l7error("vmware.services.discovery.snapshot.cannot.get.for.di", discoveryItem);
            return Collections.emptyList();
        }
    }

}
