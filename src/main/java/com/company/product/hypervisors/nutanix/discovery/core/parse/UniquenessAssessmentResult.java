package com.company.product.hypervisors.nutanix.discovery.core.parse;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

/**
 * Outcome of NutanixUniquenessDetector: whether the cluster of a discovery item
 * is stored only for itself, for nobody, or also for another item (existingDi).
 */
public class UniquenessAssessmentResult {

    public enum RESULT {
        NOTHING_FOUND,
        MATCH_FOUND,
        DUPLICATE_FOUND
    }

    private final RESULT result;
    private final NutanixDiscoveryItem existingDi;

    public UniquenessAssessmentResult(final RESULT result, final NutanixDiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }

    public RESULT getResult() {
        return result;
    }

    public NutanixDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
