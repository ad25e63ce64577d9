/*
 * Holds the regions and buckets of one account as two lists. toMap turns them into ids grouped by
 * type, in an order that lists buckets first.
 */
package com.company.product.hypervisors.wasabi.discovery.core.util;

import com.company.product.hypervisors.wasabi.constants.WasabiConstants;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Regions and buckets of one Wasabi account, as discovered or as stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class WasabiDiscoveryContext {

    /**
     * May be null or empty; toMap then leaves out the region entry.
     */
    private List<WasabiRegion> regions;
    /**
     * May be null or empty; toMap then leaves out the bucket entry.
     */
    private List<WasabiBucket> buckets;

    /**
     * Ids per type, buckets before regions (the removal order); a null list adds no entry.
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        // A LinkedHashMap keeps insertion order, so buckets come before regions, and each set
        // drops repeated ids; example: three buckets and no regions give a single entry.
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(4);
        if (buckets != null && !buckets.isEmpty()) {
            map.put(WasabiConstants.TYPE.WASABI_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        if (regions != null && !regions.isEmpty()) {
            map.put(WasabiConstants.TYPE.WASABI_REGION, regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }
}
