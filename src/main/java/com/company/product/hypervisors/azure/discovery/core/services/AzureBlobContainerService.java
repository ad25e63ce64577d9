/*
 * Reads the stored blob containers of one discovery item through the generic resolver, each call
 * inside a read-only transaction. Every resolver failure, errors included, comes back wrapped in
 * AzureBlobContainerServiceException, so callers deal with a single exception type.
 */
package com.company.product.hypervisors.azure.discovery.core.services;

import com.company.product.hypervisors.azure.discovery.core.exception.AzureBlobContainerServiceException;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored blob containers of Azure storage accounts.
 */
@Service
public class AzureBlobContainerService {

    @Autowired
    private GenericResolver gr;

    /**
     * The containers of the item, by name.
     */
    @Transactional(readOnly = true)
    public List<AzureBlobContainer> getByDiscoveryItem(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // Containers are matched on their discoveryItem attribute and sorted by the
            // NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(AzureBlobContainer.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            // Catching Throwable wraps Errors as well as exceptions, so no read failure leaves
            // this method unwrapped.
            throw new AzureBlobContainerServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int getAzureBlobContainerCount(AzureDiscoveryItem di) throws AzureBlobContainerServiceException {
        try {
            // No restriction is passed because a count needs no ordering. Only containers whose
            // discoveryItem is this item are counted.
            return gr.getInstanceCount(AzureBlobContainer.class, null, "discoveryItem", di);
        } catch (Throwable t) {
            throw new AzureBlobContainerServiceException(t);
        }
    }
}
