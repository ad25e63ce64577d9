package com.company.product.services.hypervisor.core.integration;

import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;

import java.util.List;

/**
 * Reads a hypervisor's storages (datastores...) for mapping them to storage array volumes. Failures
 * give an empty list.
 */
public interface HypervisorStorageReaderIntegration {

    List<Storage> getAllStorage();

    List<Storage> getStorageByDi(DiscoveryItem discoveryItem);
}
