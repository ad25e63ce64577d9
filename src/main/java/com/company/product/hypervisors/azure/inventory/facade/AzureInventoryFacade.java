/*
 * Serves two read-only remote calls that turn Azure inventory entities into select-list items (a
 * label and an id string) for pickers. getAzureAccounts loads every discovery item through the
 * generic resolver and keeps the accessible ones. getAzureBlobContainers loads one discovery item
 * by id and lists its blob containers through the container service. Both run in a read-only
 * transaction behind the Azure view permission, and both rethrow any failure wrapped in
 * AzureInventoryManagementException.
 */
package com.company.product.hypervisors.azure.inventory.facade;

import com.company.product.api.hypervisors.azure.inventory.AzureInventoryManagement;
import com.company.product.api.hypervisors.azure.inventory.AzureInventoryManagementException;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.hypervisors.azure.discovery.core.services.AzureBlobContainerService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(AzureInventoryManagement.class)
public class AzureInventoryFacade implements AzureInventoryManagement {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private AzureBlobContainerService azureBlobContainerService;

    /**
     * The request argument is never read, so every caller gets the same unfiltered list. For
     * example, three discovery items with one not accessible give two items, each labelled with
     * the storage account and valued with the item id.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AZURE_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getAzureAccounts(final ListRequest request) throws AzureInventoryManagementException {

        try {
            final List<AzureDiscoveryItem> list = gr.getAll(AzureDiscoveryItem.class);
            // The capacity is only an upper bound, because inaccessible items are dropped.
            final List<SelectListItem> result = new ArrayList<>(list.size());

            for (final AzureDiscoveryItem di : list) {
                if (di.isAccessible()) {
                    result.add(new SelectListItem(di.getStorageAccount(), di.getId().toString()));
                }
            }

            return result;
        } catch (final Exception e) {
            // Any exception, checked or runtime, is rethrown wrapped, so callers only have to
            // handle the declared exception type.
            throw new AzureInventoryManagementException(e);
        }
    }

    /**
     * Returns one item per container, labelled with the container name and valued with its id, in
     * the order the container service returns them.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AZURE_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getAzureBlobContainers(final Long discoveryItemId)
            throws AzureInventoryManagementException {

        try {
            final AzureDiscoveryItem di = gr.get(AzureDiscoveryItem.class, discoveryItemId);
            final List<AzureBlobContainer> list = azureBlobContainerService.getByDiscoveryItem(di);
            final List<SelectListItem> result = new ArrayList<>(list.size());

            for (final AzureBlobContainer azureBlobContainer : list) {
                result.add(new SelectListItem(azureBlobContainer.getName(), azureBlobContainer.getId().toString()));
            }

            return result;
        } catch (final Exception e) {
            throw new AzureInventoryManagementException(e);
        }
    }
}
