package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.util.logging.Alerter;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfQuerySpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the per-object-kind VMware monitoring collections (VMs, datastores): the monitoring
 * DAOs and the performance query helpers they share.
 */
public abstract class AbstractVmwareMonitoringDataCollectionOperation {

    @Autowired
    @Qualifier("AlerterMonitoring")
    protected Alerter alerter;

    @Autowired
    protected MonitoringService monitoringService;

    @Autowired
    protected MonitoringCollectedDataDao monitoringCollectedDataDao;

    @Autowired
    protected VmwareMonitoringDao vmwareMonitoringDao;

    /**
     * Collects the data of the request's objects for one pass.
     */
    public abstract List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException;

    /**
     * One metric id (all instances) per counter the host has; unknown counters are skipped.
     */
    protected List<PerfMetricId> getPerfMetricIds(HashMap<String, Integer> countersIdMap, VmwareConstants.MONITORING_COUNTER_TYPE[] counterTypes) {
        List<PerfMetricId> result = new ArrayList<>();
        for (VmwareConstants.MONITORING_COUNTER_TYPE counterType : counterTypes) {
            Integer id = countersIdMap.get(counterType.getValue());
            if (id != null) {
                PerfMetricId metricId = new PerfMetricId();
                metricId.setCounterId(id);
                metricId.setInstance("");
                result.add(metricId);
            }
        }
        return result;
    }

    /**
     * One CSV query per entity at the sampling interval (seconds), asking for as many samples as
     * fit in one collection period (frequency, seconds), at least one.
     */
    protected PerfQuerySpec[] buildPerfQuerySpecs(List<PerfMetricId> metricIds, int intervalId, List<String> morIds, String type, int frequency) {
        int samples = Math.max(1, frequency / Math.max(1, intervalId));
        PerfQuerySpec[] specs = new PerfQuerySpec[morIds.size()];
        for (int i = 0; i < morIds.size(); i++) {
            PerfQuerySpec spec = new PerfQuerySpec();
            spec.setEntity(new ManagedObjectReference(type, morIds.get(i)));
            spec.setMetricId(metricIds.toArray(new PerfMetricId[0]));
            spec.setIntervalId(intervalId);
            spec.setMaxSample(samples);
            spec.setFormat("csv");
            specs[i] = spec;
        }
        return specs;
    }
}
