package com.company.product.hypervisors.backblaze.discovery.core.util;

import com.company.product.hypervisors.backblaze.constants.BackblazeConstants;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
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
 * Buckets of one Backblaze B2 account, as discovered or as stored.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackblazeDiscoveryContext {

    private List<BackblazeBucket> buckets;

    /**
     * Bucket ids under the bucket type; empty when there are no buckets.
     */
    public Map<HasTypeId, Set<Long>> toMap() {
        Map<HasTypeId, Set<Long>> map = new LinkedHashMap<>(2);
        if (buckets != null && !buckets.isEmpty()) {
            map.put(BackblazeConstants.TYPE.BACKBLAZE_BUCKET, buckets.stream().map(Identifiable::getId).collect(Collectors.toSet()));
        }
        return map;
    }
}
