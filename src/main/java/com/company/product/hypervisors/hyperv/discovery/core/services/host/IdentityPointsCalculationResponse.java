/*
 * Holds the result of HostIdentityInfo.getIdentityPoints: the summed points and a map from each
 * matched attribute name to a weight. The map reference is stored and returned as given, so
 * changes made through getValues show in this object.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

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
