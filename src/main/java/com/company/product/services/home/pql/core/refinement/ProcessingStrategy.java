package com.company.product.services.home.pql.core.refinement;

import com.company.product.dto.Pair;

import java.util.Map;

/**
 * One criterion of the product-qualified-lead offers (licence type, geo location, job count...):
 * it validates the criterion of an offer, collects the installation's value into a context shared
 * by all criteria, and matches an offer against it. Each result pairs the outcome with the reason
 * of a failure.
 */
public interface ProcessingStrategy {

    Pair<Boolean, String> validate(Object obj);

    void collect(Map<String, Object> context) throws Exception;

    Pair<Boolean, String> match(Object obj, Map<String, Object> context);
}
