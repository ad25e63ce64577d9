/*
 * Carries the blob containers found in a discovery pass and turns them into a map from inventory
 * type to the set of their ids.
 */
package com.company.product.hypervisors.azure.discovery.core.util;

import com.company.product.hypervisors.azure.constants.AzureConstants;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates the accessors, and toMap reads the list through its getter.
 */
@Getter
@Setter
public class AzureDiscoveryContext {
    private List<AzureBlobContainer> azureBlobContainers;

    public Map<HasTypeId, Set<Long>> toMap() {
        final Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(10);
        // A null or empty list gives an empty map rather than a key with an empty set; duplicate
        // ids collapse into one set entry.
        if (getAzureBlobContainers() != null && getAzureBlobContainers().size() > 0) {
            map.put(AzureConstants.TYPE.AZURE_BLOB_CONTAINER,
                    getAzureBlobContainers().stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }
}
