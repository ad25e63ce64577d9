package com.company.product.hypervisors.office365.discovery.core.parse;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

/**
 * Outcome of Office365UniquenessDetector: whether the tenant/application pair of a discovery item
 * is stored only for itself, for nobody, or also for another item (existingDi).
 */
public class UniquenessAssessmentResult {

    public enum RESULT {
        NOTHING_FOUND,
        MATCH_FOUND,
        DUPLICATE_FOUND
    }

    private final RESULT result;
    private final Office365DiscoveryItem existingDi;

    public UniquenessAssessmentResult(final RESULT result, final Office365DiscoveryItem existingDi) {
        this.result = result;
        this.existingDi = existingDi;
    }

    public RESULT getResult() {
        return result;
    }

    public Office365DiscoveryItem getExistingDi() {
        return existingDi;
    }
}
