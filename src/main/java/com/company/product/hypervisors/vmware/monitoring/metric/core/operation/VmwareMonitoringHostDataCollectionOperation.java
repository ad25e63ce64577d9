/*
 * Collects CPU and memory usage for one pass over the requested ESXi hosts. Hosts that are not
 * accessible and powered on get an error event and are counted as inaccessible. For the others,
 * the usage percentages come from the alert-template host collection, sharing this request's
 * session and start time. Each host's hardware summary turns those percentages into MHz and bytes.
 * A host yields three hourly data points, and its values add to discovery-item totals written as
 * three summary rows. A host without counter data gets an event and no points. It still counts as
 * available, but adds nothing to the CPU and memory totals.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateHostDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.HostHardwareSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Collects the monitored ESXi hosts' CPU (percent and MHz) and memory usage for one pass, reading
 * the host counters through the performance manager as host alert templates read them, and writes
 * the discovery item's host usage, physical CPU and physical memory summaries.
 */
@Component
public class VmwareMonitoringHostDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {
    @Autowired
    private GenericResolver gr;

    @Autowired
    private VmwareAlertTemplateHostDataCollectionOperation hostCounterCollectionOperation;

    @Override
    public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
        // Every failure is wrapped, including unchecked ones and unparsable counter values, so one
        // bad host ends the whole host collection.
        try {
            return processCollectHostData(request);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    private List<MonitoringCollectedData> processCollectHostData(VmwareDataCollectionRequest request) throws Exception {
        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>();
        List<String> hostMorids = new ArrayList<>();
        Map<String, String> hostMoridMap = new HashMap<>();
        Map<String, EsxHost> hosts = new HashMap<>();
        int countAvailable = 0;
        int countInaccessible = 0;

        for (String hostVid : request.getSourceVids()) {
            // One-element arrays let the read lambda hand back results, because locals captured by
            // a lambda must be effectively final.
            EsxHost[] host = new EsxHost[1];
            boolean[] isAvailable = new boolean[1];
            // Available as the host chart reads it: accessible and powered on.
            gr.read(() -> {
                host[0] = InventoryUtils.get(gr, hostVid);
                isAvailable[0] = host[0].isAccessible() && EsxHost.PowerState.ON.equals(host[0].getPowerState());
            });
            if (!isAvailable[0]) {
                countInaccessible++;
                // The host is counted as inaccessible and gets no data point or counter query.
                monitoringService.resetAndGenerateEventError277(host[0], VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid());
                continue;
            }
            // The morId-to-VID map lets the counter results be returned keyed by VID. The hosts
            // map then finds the EsxHost again by that VID.
            hostMorids.add(host[0].getMorId());
            hostMoridMap.put(host[0].getMorId(), hostVid);
            hosts.put(hostVid, host[0]);
            countAvailable++;
        }

        // Sums over hosts with data only; they feed the PHYSICAL_CPU and PHYSICAL_MEMORY
        // summaries.
        long cpuUsedMhz = 0L, cpuTotalMhz = 0L, memoryUsed = 0L, memoryTotal = 0L;
        if (!hostMorids.isEmpty()) {
            // Only the two usage counters are requested. Their mapping values are CSV strings
            // keyed by the metric's enum name.
            List<AlertTemplateCollectedDataDto> counters = hostCounterCollectionOperation.collect(new VmwareAlertTemplateDataCollectionRequest()
                    .setSi(request.getSi()).setMorIdList(hostMorids).setMapMorIdVid(hostMoridMap).setStartDate(request.getStartTime())
                    .setCounterTypes(List.of(VmwareMntConstants.METRIC.HOST_AVERAGE_CPU_USAGE, VmwareMntConstants.METRIC.HOST_AVERAGE_MEMORY_USAGE)));
            for (AlertTemplateCollectedDataDto dto : counters) {
                String vid = dto.getSourceVid();
                // Values are the newest sample first, in hundredths of a percent (2534 is 25.34 %).
                String cpu = dto.getDataMapping().get(VmwareMntConstants.METRIC.HOST_AVERAGE_CPU_USAGE.name());
                String memory = dto.getDataMapping().get(VmwareMntConstants.METRIC.HOST_AVERAGE_MEMORY_USAGE.name());
                // If either counter is missing, the host gets an event with the no-data reason and
                // no point.
                if (cpu == null || memory == null) {
                    monitoringService.resetAndGenerateEventError278(hosts.get(vid), VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid(),
                            Lang.get("monitoring.service.data.collection.nodata.reason"));
                    continue;
                }
                // split(",")[0] keeps only the first sample. For "4870,5120" this gives 4870 / 100
                // = 48.70 percent.
                double cpuPercent = Double.parseDouble(cpu.split(",")[0]) / 100;
                double memoryPercent = Double.parseDouble(memory.split(",")[0]) / 100;
                // The usage percentages are of the host's capacity: all its cores at their clock
                // rate, and its physical memory in bytes.
                HostHardwareSummary hardware = VmwareUtils.createHostSystem(hosts.get(vid).getMorId(), request.getSi()).getSummary().getHardware();
                // The cast to long comes before the multiplication, so a large product cannot
                // overflow int. For example, 2,400 MHz × 16 cores = 38,400 MHz.
                long totalMhz = (long) hardware.getCpuMhz() * hardware.getNumCpuCores();
                // With 38,400 MHz and 25.34 percent: 38,400 × 25.34 / 100 = 9,730.56, rounded to
                // 9,731 MHz.
                long usedMhz = Math.round(totalMhz * cpuPercent / 100);
                // For example, 68,719,476,736 bytes at 50 percent gives 34,359,738,368 used bytes.
                long usedMemory = Math.round(hardware.getMemorySize() * memoryPercent / 100);

                // The three points of a host share the pass start time as their date. The CPU
                // percent is stored as a plain percent, not in hundredths.
                monitoringCollectedDatas.add(dataPoint(vid, MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE, request.getStartTime())
                        .setValue(cpuPercent));
                monitoringCollectedDatas.add(dataPoint(vid, MonitoringCollectedData.COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE, request.getStartTime())
                        .setValue((double) usedMhz));
                // value1 holds the used bytes and value2 the host's total bytes.
                monitoringCollectedDatas.add(dataPoint(vid, MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE, request.getStartTime())
                        .setValue(memoryPercent).setValue1(usedMemory).setValue2(hardware.getMemorySize()));
                cpuUsedMhz += usedMhz;
                cpuTotalMhz += totalMhz;
                memoryUsed += usedMemory;
                memoryTotal += hardware.getMemorySize();
            }
        }

        // As for VMs and datastores, the summaries are written whenever hosts were requested.
        // Usage: inaccessible, available, all; CPU (MHz) and memory (bytes): used, free, all.
        String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
        saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, countInaccessible, countAvailable, countInaccessible + countAvailable);
        // Free is total minus used. When no host had data, all three values are 0.
        saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, cpuUsedMhz, cpuTotalMhz - cpuUsedMhz, cpuTotalMhz);
        saveSummary(diVid, MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, memoryUsed, memoryTotal - memoryUsed, memoryTotal);
        return monitoringCollectedDatas;
    }

    private MonitoringCollectedData dataPoint(String vid, MonitoringCollectedData.COUNTER_TYPE counterType, DateTime collectedDate) {
        // Every raw point is stored as an hourly point that is not yet aggregated. The aggregate
        // counter is the minute modulo 10, so a 14:37 start gives 7.
        return new MonitoringCollectedData()
                .setSourceVid(vid)
                .setCollectedDate(collectedDate)
                .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                .setCounterType(counterType)
                .setCreated(DatetimeUtils.getCurrentDatetime())
                .setAggregated(false)
                .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
    }

    /**
     * One summary row per discovery item and type, updated in place or created on first use.
     */
    private void saveSummary(String diVid, MonitoringMetricSummary.REPORT_TYPE type, long value, long value1, long value2) {
        // The attribute names "type" and "discoveryItemVid" are given as strings, so they must
        // match the entity's field names.
        MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                "type", type, "discoveryItemVid", diVid);
        if (metricSummary == null) {
            metricSummary = new MonitoringMetricSummary();
        }
        // An existing row is overwritten in place, and its added time becomes the time of this
        // write.
        metricSummary.setAdded(new DateTime())
                .setDiscoveryItemVid(diVid)
                .setType(type)
                .setValue(value)
                .setValue1(value1)
                .setValue2(value2);
        gr.save(metricSummary);
    }
}
