package com.company.product.services.inventory.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.hypervisor.dto.DiscoveryItemDto;
import com.company.product.api.services.hypervisor.dto.InventoryDiscoveryItemDto;
import com.company.product.api.services.inventory.dto.CollectInventoryPathRequest;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.dto.SearchInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.NamePathDto;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;

import java.util.Collection;
import java.util.List;

/**
 * One hypervisor type's inventory for the console: the tree views it supports, the types it lists,
 * searching, paths, and the details of its discovery items. InventoryNodeService routes each request
 * to the collectors of the view or type asked for.
 */
public interface InventoryCollector {

    Collection<ApiConstants.INVENTORY_VIEW_TYPE> getSupportedViews();

    /**
     * The item types whose children (or items) this collector lists.
     */
    Collection<? extends HasTypeId> getListableTypes();

    /**
     * Artificial (grouping) node types this collector lists.
     */
    Collection<? extends HasTypeId> getListArtificialTypes();

    List<InventoryNode> collect(CollectInventoryRequest request) throws InventoryCollectorException;

    List<InventoryNode> search(SearchInventoryRequest request) throws InventoryCollectorException;

    List<InventoryNode> list(ListInventoryRequest request) throws InventoryCollectorException;

    NamePathDto[] getPaths(CollectInventoryPathRequest request) throws InventoryCollectorException;

    /**
     * The machines under the node of this id and type.
     */
    List<InventoryNode> getVirtualMachines(Long id, String type) throws Exception;

    /**
     * The vid of the account (discovery item) the item of this type and uuid was discovered in, or
     * null.
     */
    String detectSourceAccount(String nodeType, String uuid) throws InventoryCollectorException;

    /**
     * Fills the details of the discovery item named by {@code dto.getVid()}.
     */
    void getInventoryDetails(InventoryDiscoveryItemDto dto) throws InventoryCollectorException;

    <T extends DiscoveryItemDto> T convertToDIDto(DiscoveryItem discoveryItem) throws InventoryCollectorException;
}
