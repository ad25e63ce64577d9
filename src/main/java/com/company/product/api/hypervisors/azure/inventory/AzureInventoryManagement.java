package com.company.product.api.hypervisors.azure.inventory;

import com.company.product.api.model.SelectListItem;
import com.company.product.ui.api.filter.ListRequest;

import java.util.List;

/**
 * Azure choices of the repository settings: accessible accounts and their blob containers.
 */
public interface AzureInventoryManagement {

    List<SelectListItem> getAzureAccounts(ListRequest request) throws AzureInventoryManagementException;

    List<SelectListItem> getAzureBlobContainers(Long discoveryItemId) throws AzureInventoryManagementException;
}
