package com.company.product.services.transporter.core.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The load of one transporter per load type, summed over jobs.
 */
public class TransporterDetailedLoad {

    private final Map<TransporterHost.LOAD_TYPE, Integer> loadMap;

    public TransporterDetailedLoad(Map<TransporterHost.LOAD_TYPE, Integer> loadMap) {
        this.loadMap = loadMap == null ? new HashMap<>() : loadMap;
    }

    public Map<TransporterHost.LOAD_TYPE, Integer> getLoadMap() {
        return loadMap;
    }

    /**
     * A type with no entry reads as 0.
     */
    public int getLoadFor(TransporterHost.LOAD_TYPE type) {
        Integer value = loadMap.get(type);
        return value == null ? 0 : value;
    }

    public int getTotalLoad() {
        return loadMap.values().stream().mapToInt(v -> v == null ? 0 : v).sum();
    }

    /**
     * Adds the given load to this one, type by type.
     */
    public void updateLoadMap(Map<TransporterHost.LOAD_TYPE, Integer> additionalLoad) {
        if (additionalLoad == null) {
            return;
        }
        for (Map.Entry<TransporterHost.LOAD_TYPE, Integer> entry : additionalLoad.entrySet()) {
            loadMap.merge(entry.getKey(), entry.getValue() == null ? 0 : entry.getValue(), Integer::sum);
        }
    }

    @Override
    public String toString() {
        return "TransporterDetailedLoad{" + loadMap + '}';
    }
}
