package com.company.product.services.bandwidth.core.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bandwidth allocation state of one tenant: the queued requests waiting for bandwidth, and the
 * pool of each active rule (by rule id). Only used while holding the allocator's lock.
 */
public class BandwidthAllocationStateHolder {

    private final List<BandwidthAllocationRequest> requests = new ArrayList<>();

    private final Map<Long, RuleAllocationInfo> allocations = new HashMap<>();

    public List<BandwidthAllocationRequest> getRequests() {
        return requests;
    }

    public Map<Long, RuleAllocationInfo> getAllocations() {
        return allocations;
    }

    @Override
    public String toString() {
        return "BandwidthAllocationStateHolder{requests=" + requests.size() + ", rules=" + allocations.keySet() + '}';
    }
}
