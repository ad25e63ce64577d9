/*
 * Runs read-only lookups of stored buckets through the shared GenericResolver: the buckets of one
 * region, and the count of buckets over all regions of a discovery item. Every failure is wrapped
 * in WasabiBucketServiceException.
 */
package com.company.product.hypervisors.wasabi.discovery.core.services;

import com.company.product.hypervisors.wasabi.discovery.core.exception.WasabiBucketServiceException;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lookups of the stored buckets of Wasabi accounts.
 */
@Service
public class WasabiBucketService {

    @Autowired
    private GenericResolver gr;

    /**
     * The buckets of the region, by name.
     */
    @Transactional(readOnly = true)
    public List<WasabiBucket> getByRegion(WasabiRegion region) throws WasabiBucketServiceException {
        try {
            // Matches the buckets whose region attribute equals the given region; a region with no
            // buckets gives an empty list.
            return gr.getMultipleByAttribute(WasabiBucket.class, Restriction.NAME_ASC_CI, "region", region);
        } catch (Throwable t) {
            throw new WasabiBucketServiceException(t);
        }
    }

    /**
     * How many buckets the item holds over all its regions.
     */
    @Transactional(readOnly = true)
    public int getBucketCount(WasabiDiscoveryItem di) throws WasabiBucketServiceException {
        try {
            // The regions are loaded first so the count can be taken over the whole list of them
            // in one query.
            List<WasabiRegion> regions = gr.getMultipleByAttribute(WasabiRegion.class, null, "discoveryItem", di);
            // An item with no regions returns 0 before the count query runs, so that query is
            // never handed an empty list.
            if (regions.isEmpty()) {
                return 0;
            }
            // Counts buckets whose region is any of the listed regions; example: regions holding 2
            // and 3 buckets give 5.
            return gr.getInstanceCount(WasabiBucket.class, null, "region", regions);
        } catch (Throwable t) {
            throw new WasabiBucketServiceException(t);
        }
    }
}
