/*
 * Carries the outcome of an ESX identity comparison: the total score and, keyed by attribute name,
 * the weight each matched attribute added.
 */
package com.company.product.hypervisors.vmware.discovery.core.services.esx;

import java.util.Map;

public class IdentityPointsCalculationResponse {
    private int points;
    private Map<String, Integer> values;

    public IdentityPointsCalculationResponse(int points, Map<String, Integer> values) {
        this.points = points;
        // The map is stored as given, not copied.
        this.values = values;
    }

    public int getPoints() {
        return points;
    }

    public Map<String, Integer> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "IdentityPointsCalculationResponse{" +
                "points=" + points +
                ", values=" + values +
                '}';
    }
}
