package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Load on one transporter by load type and job: {type -> {jobId -> units}}. The job id key may be null for load
 * that belongs to no job.
 */
public class LoadDetailsHolder {

    private final Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap;

    public LoadDetailsHolder() {
        this.loadMap = new HashMap<>();
    }

    public LoadDetailsHolder(Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap) {
        this.loadMap = loadMap == null ? new HashMap<>() : loadMap;
    }

    public Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> getLoadMap() {
        return loadMap;
    }

    /**
     * The units of a type over all jobs; 0 when there are none.
     */
    public Integer getLoadFor(TransporterHost.LOAD_TYPE type) {
        Map<Long, Integer> perJob = loadMap.get(type);
        if (perJob == null) {
            return 0;
        }
        return perJob.values().stream().filter(Objects::nonNull).mapToInt(Integer::intValue).sum();
    }

    /**
     * The units of a type one job holds; 0 when it holds none.
     */
    public Integer getLoadForJob(TransporterHost.LOAD_TYPE type, Long jobId) {
        Map<Long, Integer> perJob = loadMap.get(type);
        if (perJob == null) {
            return 0;
        }
        Integer units = perJob.get(jobId);
        return units == null ? 0 : units;
    }

    /**
     * Sets the units of a type for a job. Zero or less removes the entry (and the type once no job holds it).
     */
    public void setLoadFor(TransporterHost.LOAD_TYPE type, Long jobId, int units) {
        if (units <= 0) {
            Map<Long, Integer> perJob = loadMap.get(type);
            if (perJob != null) {
                perJob.remove(jobId);
                if (perJob.isEmpty()) {
                    loadMap.remove(type);
                }
            }
            return;
        }
        loadMap.computeIfAbsent(type, t -> new HashMap<>()).put(jobId, units);
    }

    /**
     * True when any type other than the given one carries units.
     */
    public boolean hasLoadsOtherThan(TransporterHost.LOAD_TYPE type) {
        for (TransporterHost.LOAD_TYPE other : loadMap.keySet()) {
            if (other != type && getLoadFor(other) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The units per type summed over jobs.
     */
    public Map<TransporterHost.LOAD_TYPE, Integer> convertToNonJobIdLoadMap() {
        Map<TransporterHost.LOAD_TYPE, Integer> result = new HashMap<>();
        for (TransporterHost.LOAD_TYPE type : loadMap.keySet()) {
            result.put(type, getLoadFor(type));
        }
        return result;
    }

    @Override
    public String toString() {
        return "LoadDetailsHolder{" + loadMap + '}';
    }
}
