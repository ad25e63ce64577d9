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

import com.company.product.api.services.monitoring.metric.dto.MonitoringCollectedDataDto;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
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

    /**
     * Reads the property-collector metrics of the given VMs in one call: one DTO per VM (in the
     * order of morIds, vid from morIdToVid), its data mapping keyed by the metric's enum name.
     * Numeric values become Integers; the guest disks (guest.disk) are the guest's GuestDiskInfo
     * array, absent while the guest tools do not run. The collection date is the current time.
     */
    protected List<MonitoringCollectedDataDto> processCollectDataForPropertyCounterTypes(VmwareDiscoveryItem di, ServiceInstance si,
            List<String> morIds, Map<String, String> morIdToVid, List<VmwareMntConstants.METRIC> propertyCounterTypes, int frequency)
            throws VmwareMonitoringServiceException {
        try {
            List<MonitoringCollectedDataDto> result = new ArrayList<>();
            com.vmware.vim25.mo.VirtualMachine[] vms = new com.vmware.vim25.mo.VirtualMachine[morIds.size()];
            for (int i = 0; i < morIds.size(); i++) {
                vms[i] = VmwareUtils.createVm(morIds.get(i), si);
            }
            List<String> properties = new ArrayList<>();
            for (VmwareMntConstants.METRIC metric : propertyCounterTypes) {
                properties.add(metric.getMetricName());
            }
            Hashtable[] tables = PropertyCollectorUtil.retrieveProperties(vms, "VirtualMachine", properties.toArray(new String[0]));
            DateTime now = DatetimeUtils.getCurrentDatetime();
            for (int i = 0; i < morIds.size(); i++) {
                Map<String, Object> dataMapping = new HashMap<>();
                Hashtable table = i < tables.length ? tables[i] : new Hashtable();
                for (VmwareMntConstants.METRIC metric : propertyCounterTypes) {
                    Object value;
                    if (VmwareMntConstants.METRIC.VM_GUEST_DISK_FREE_SPACE == metric) {
                        value = vms[i].getGuest().getDisk();
                    } else {
                        value = table.get(metric.getMetricName());
                        if (value instanceof String text) {
                            try {
                                value = Integer.valueOf(text.trim());
                            } catch (NumberFormatException e) {
                                // not a number: kept as text
                            }
                        }
                    }
                    if (value != null) {
                        dataMapping.put(metric.toString(), value);
                    }
                }
                result.add(new MonitoringCollectedDataDto().setSourceVid(morIdToVid.get(morIds.get(i)))
                        .setCollectedDate(now).setDataMapping(dataMapping));
            }
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.collection.vm.properties.finished",
                    morIds.size(), frequency);
            return result;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
