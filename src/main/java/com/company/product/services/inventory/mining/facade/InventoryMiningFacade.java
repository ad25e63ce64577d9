/*
 * Serves one remote call that returns a page of discovery items together with their total count.
 * The request is first normalised: the search text becomes a lower-cased pattern wrapped in %
 * signs, and a missing filter is replaced by an empty one. Then one of two DAOs is chosen by
 * whether the external database is in use. That same DAO counts the items and then fetches the
 * page. Any failure reaches the caller wrapped in InventoryManagementException.
 */
package com.company.product.services.inventory.mining.facade;

import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.InventoryMiningManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.externaldatabase.core.ExternalDatabaseService;
import com.company.product.services.inventory.mining.InventoryMiningDao;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListResponse;
import com.company.product.services.inventory.mining.integration.InventoryMiningIntegration;
import com.company.product.services.inventory.mining.integration.postgresql.PostgreSqlInventoryMiningDao;
import com.company.product.ui.api.filter.DataFilter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Remote facade of the discovery item list, queried through the integration of the database in use
 * (the embedded H2, or PostgreSQL when the external database is on).
 */
@Service
@RemotingApiAction(InventoryMiningManagement.class)
public class InventoryMiningFacade implements InventoryMiningManagement {

    /**
     * The DAO used when the external database is not in use.
     */
    @Autowired
    private InventoryMiningDao inventoryMiningDao;

    /**
     * The DAO used when ExternalDatabaseService reports that the external database is in use.
     */
    @Autowired
    private PostgreSqlInventoryMiningDao postgreSqlInventoryMiningDao;

    @Autowired
    private ExternalDatabaseService externalDatabaseService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_DI")
    @Transactional(readOnly = true)
    public GetDiscoveryItemListResponse getDiscoveryItemList(GetDiscoveryItemListRequest request) throws InventoryManagementException {
        try {
            // the text is found anywhere in a name or item type, in any case
            request.setSearchText(StringUtils.isBlank(request.getSearchText()) ? null : "%" + request.getSearchText().trim().toLowerCase() + "%");
            // After this step the DAOs never receive a null filter.
            if (request.getFilter() == null) {
                request.setFilter(new DataFilter());
            }
            // Chosen anew on every call, so the count and the page always come from the same
            // database, whichever one is active at that moment.
            InventoryMiningIntegration integration = externalDatabaseService.isExternalDatabaseUsed() ? postgreSqlInventoryMiningDao : inventoryMiningDao;
            // The count runs first because its result is passed to getDiscoveryItems, whose
            // contract uses it to cap the page, and it is also returned as the response total.
            long total = integration.countDiscoveryItems(request);
            return new GetDiscoveryItemListResponse().setTotal(total).setList(integration.getDiscoveryItems(request, total));
        } catch (Throwable t) {
            // Throwable is caught, so runtime exceptions and errors also reach the remote caller
            // as InventoryManagementException, with the original as the cause.
            throw new InventoryManagementException(t);
        }
    }
}
