/*
 * Serves three read-only remote lookups that turn Wasabi accounts, one account's regions and one
 * region's buckets into label/value pairs for selection lists. Each method loads entities through
 * gr or the region or bucket service. It copies each entity's name and decimal id into a
 * SelectListItem, keeping the order in which the entities were loaded. The value of an account
 * item is the id that getRegions takes, and the value of a region item is the id that
 * getBucketsByRegion takes, so a client can drill down level by level. Any exception is rethrown
 * wrapped in WasabiInventoryManagementException.
 */
package com.company.product.hypervisors.wasabi.inventory.facade;

import com.company.product.api.hypervisors.wasabi.inventory.WasabiInventoryManagement;
import com.company.product.api.hypervisors.wasabi.inventory.WasabiInventoryManagementException;
import com.company.product.api.model.SelectListItem;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiBucketService;
import com.company.product.hypervisors.wasabi.discovery.core.services.WasabiRegionService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RemotingApiAction(WasabiInventoryManagement.class)
public class WasabiInventoryFacade implements WasabiInventoryManagement {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private WasabiBucketService wasabiBucketService;

    @Autowired
    private WasabiRegionService wasabiRegionService;

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getWasabiAccounts(final ListRequest request) throws WasabiInventoryManagementException {
        try {
            final List<WasabiDiscoveryItem> list = this.gr.getAll(WasabiDiscoveryItem.class);
            // The list is presized to the source size because the loop adds exactly one item per
            // entity.
            final List<SelectListItem> result = new ArrayList<>(list.size());
            for (final WasabiDiscoveryItem di : list) {
                // The label is the entity name and the value is its id as text: an account with id
                // 42 named "prod" becomes ("prod", "42").
                result.add(new SelectListItem(di.getName(), di.getId().toString()));
            }
            return result;
        } catch (final Exception e) {
            throw new WasabiInventoryManagementException(e);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getRegions(final Long wasabiAccountId) throws WasabiInventoryManagementException {
        try {
            // The account entity is loaded first because the region service takes the entity, not
            // its id.
            final WasabiDiscoveryItem di = this.gr.get(WasabiDiscoveryItem.class, wasabiAccountId);
            final List<WasabiRegion> list = this.wasabiRegionService.get(di);
            final List<SelectListItem> result = new ArrayList<>(list.size());
            for (final WasabiRegion region : list) {
                result.add(new SelectListItem(region.getName(), region.getId().toString()));
            }
            return result;
        } catch (final Exception e) {
            throw new WasabiInventoryManagementException(e);
        }
    }


    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_AWS_ENTITY")
    @Transactional(readOnly = true)
    public List<SelectListItem> getBucketsByRegion(final Long regionId) throws WasabiInventoryManagementException {
        try {
            // The region is resolved the same way before its buckets are looked up.
            final WasabiRegion region = this.gr.get(WasabiRegion.class, regionId);
            final List<WasabiBucket> list = this.wasabiBucketService.getByRegion(region);
            final List<SelectListItem> result = new ArrayList<>(list.size());
            for (final WasabiBucket bucket : list) {
                result.add(new SelectListItem(bucket.getName(), bucket.getId().toString()));
            }
            return result;
        } catch (final Exception e) {
            throw new WasabiInventoryManagementException(e);
        }
    }
}
