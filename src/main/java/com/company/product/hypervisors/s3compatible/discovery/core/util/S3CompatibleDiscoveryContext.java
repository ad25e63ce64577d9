/*
 * Carries discovered regions and buckets as mutable, chainable fields and flattens them into a map
 * from type marker to the set of those entities' ids, with the bucket entry before the region
 * entry.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.util;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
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
 * The type S3 compatible discovery context.
 */
@Getter
@Setter
@Accessors(chain = true)
public class S3CompatibleDiscoveryContext {

    private List<S3CompatibleRegion> regions;
    private List<S3CompatibleBucket> buckets;

    /**
     * Convert to map
     *
     * @return map
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        // A LinkedHashMap keeps insertion order, so iteration yields buckets first, then regions.
        var map = new LinkedHashMap<HasTypeId, Set<Long>>(10);
        // A null list leaves its type out entirely, while an empty list maps its type to an empty
        // set; with both lists null the result is an empty map.
        if (buckets != null) {
            // Collecting into a set drops repeated ids, so two buckets with id 7 give {7}.
            map.put(S3CompatibleConstants.TYPE.S3_COMPATIBLE_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        if (regions != null) {
            map.put(S3CompatibleConstants.TYPE.S3_COMPATIBLE_REGION, regions.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }

}
