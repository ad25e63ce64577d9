package com.company.product.hypervisors.nas.discovery.core.parse;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;

/**
 * Outcome of NasUniquenessDetector: whether the path of a NAS discovery item
 * is stored only for itself, for nobody, or also for another item (existingDi).
 */
public class UniquenessAssessmentResult {

    public enum RESULT {
        NOTHING_FOUND,
        MATCH_FOUND,
        DUPLICATE_FOUND
    }

    private final RESULT result;
    private final NasDiscoveryItem existingDi;

    public UniquenessAssessmentResult(final RESULT result, final NasDiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }

    public RESULT getResult() {
        return result;
    }

    public NasDiscoveryItem getExistingDi() {
        return existingDi;
    }
}
