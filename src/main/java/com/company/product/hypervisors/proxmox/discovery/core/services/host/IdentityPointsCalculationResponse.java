/*
 * Carries the result of an identity comparison: the total points and a map from attribute name to
 * weight for each attribute that matched, with nothing recomputed here.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import java.util.Map;

public class IdentityPointsCalculationResponse {
    private int points;
    private Map<String, Integer> values;


    public IdentityPointsCalculationResponse(int points, Map<String, Integer> values) {
        this.points = points;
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
