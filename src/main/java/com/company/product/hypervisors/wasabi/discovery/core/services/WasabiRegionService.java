/*
 * Looks up, read-only, the stored regions that belong to one discovery item, through the shared
 * GenericResolver. Failures are wrapped in WasabiRegionServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiRegionServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored regions of Wasabi accounts.
 */
@Service
public class WasabiRegionService {

    @Autowired
    private GenericResolver gr;

    /**
     * The regions of the item, by name.
     */
    @Transactional(readOnly = true)
    public List<WasabiRegion> get(WasabiDiscoveryItem di) throws WasabiRegionServiceException {
        try {
            // Matches regions by their discoveryItem attribute. The name ordering gives a stable
            // region order to callers that walk the regions, such as bucket collection and
            // removal; an item with none gives an empty list.
            return gr.getMultipleByAttribute(WasabiRegion.class, Restriction.NAME_ASC_CI, "discoveryItem", di);
        } catch (Throwable t) {
            throw new WasabiRegionServiceException(t);
        }
    }
}
