/*
 * Describes the load on one transporter: a load holder plus the sets of job and action ids placed
 * on it. Per-type lookups and the total both read the holder's load map and turn absent data into
 * 0.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
    This class represents current load on provided transporter
 */
public class TransporterLoad {

    private Set<Long> jobIds;

    private Set<Long> actionIds;

    private LoadDetailsHolder loadHolder;

    public TransporterLoad() {
        this.loadHolder = new LoadDetailsHolder();
        this.jobIds = new HashSet<>(5);
        this.actionIds = new HashSet<>(5);
    }

    /**
     * Copies the id sets but shares the same load holder, so load changes made through either
     * object show in both.
     */
    public TransporterLoad(TransporterLoad tl){
        this.loadHolder = tl.loadHolder;
        this.jobIds = new HashSet<>(tl.getJobIds());
        this.actionIds = new HashSet<>(tl.getActionIds());
    }

    public Set<Long> getJobIds() {
        return jobIds;
    }

    public Set<Long> getActionIds() {
        return actionIds;
    }

    public LoadDetailsHolder getLoadHolder() {
        return loadHolder;
    }

    /**
     * A type with no recorded load counts as 0 rather than null.
     */
    public Integer getLoadFor(TransporterHost.LOAD_TYPE type) {
        Integer loadUnits = this.loadHolder.getLoadFor(type);
        if (loadUnits == null) {
            return 0;
        } else {
            return loadUnits;
        }
    }

    /**
     * Calculates total transporter's load, including all load types, tenants and actions
     */
    public int getTotalLoad() {
        Map<TransporterHost.LOAD_TYPE, Map<Long, Integer>> loadMap = this.loadHolder.getLoadMap();
        // Totals across all types and keys; for instance, one type mapping {1:4} and another
        // mapping {1:1, 2:2} gives 7, and a missing map gives 0.
        if (loadMap == null) {
            return 0;
        } else {
            int result = 0;
            for (Map<Long, Integer> loadValue : loadMap.values()) {
                result = result += loadValue.values().stream().mapToInt(t -> t).sum();
            }
            return result;
        }
    }

    @Override
    public String toString() {
        return "TransporterLoad{" +
                " loadHolder=" + loadHolder.toString() +
                ", jobIds=" + jobIds +
                ", actionIds=" + actionIds +
                '}';
    }
}
