package com.company.product.hypervisors.vmware.monitoring.util.common;

import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Performance-manager helpers of VMware monitoring: counter ids by "group.name.rollup" key,
 * metric ids and query specs.
 */
public final class VmwareMonitoringUtils {

    private VmwareMonitoringUtils() {
    }

    /**
     * The host's counters by "group.name.rollup" (e.g. "cpu.usage.average").
     */
    public static HashMap<String, Integer> buildCountersIdMap(PerformanceManager perfMgr) {
        HashMap<String, Integer> result = new HashMap<>();
        for (PerfCounterInfo counter : perfMgr.getPerfCounter()) {
            result.put(counter.getGroupInfo().getKey() + "." + counter.getNameInfo().getKey() + "." + counter.getRollupType(),
                    counter.getKey());
        }
        return result;
    }

    /**
     * One metric id (all instances) per metric the host has a counter for; others are skipped.
     */
    public static List<PerfMetricId> getPerfMetricIds(Map<String, Integer> countersIdMap, List<VmwareMntConstants.METRIC> metrics) {
        List<PerfMetricId> result = new ArrayList<>();
        for (VmwareMntConstants.METRIC metric : metrics) {
            Integer id = countersIdMap.get(metric.getMetricName());
            if (id != null) {
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(id);
                metricId.setInstance("*");
                result.add(metricId);
            }
        }
        return result;
    }

    /**
     * One CSV query per entity for the metric ids, at the given sampling interval (seconds), the
     * latest sample only.
     */
    public static PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> metricIds, int intervalId, List<String> morIds, String type) {
        PerfQuerySpec[] specs = new PerfQuerySpec[morIds.size()];
        for (int i = 0; i < morIds.size(); i++) {
            PerfQuerySpec spec = new PerfQuerySpec();
            spec.setEntity(new ManagedObjectReference(type, morIds.get(i)));
            spec.setMetricId(metricIds.toArray(new PerfMetricId[0]));
            spec.setIntervalId(intervalId);
            spec.setMaxSample(1);
            spec.setFormat("csv");
            specs[i] = spec;
        }
        return specs;
    }
}
