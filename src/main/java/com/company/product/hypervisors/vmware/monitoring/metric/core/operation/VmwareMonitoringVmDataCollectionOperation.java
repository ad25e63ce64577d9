/*
 * Collects monitoring samples for the virtual machines of one discovery item: memory usage, guest
 * disk usage and CPU usage. It also stores a summary of how many VMs were inaccessible, powered on
 * or powered off. collect delegates to processCollectVmData, which loads the VM rows, checks each
 * VM's accessibility through the resolver, and keeps only powered-on VMs. Their morids drive a
 * property query, whose per-VM results feed the memory and disk builders, and one
 * performance-manager query, whose CSV series feed the two CPU builders. Each builder reads the
 * last stored point for its vid and counter and returns new points oldest first.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.monitoring.metric.dto.MonitoringCollectedDataDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMntConstants;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.GuestDiskInfo;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class implements methods for collect monitoring metric of VMware Virtual Machine.
 */
@Component
public class VmwareMonitoringVmDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {
    /**
     * Resolver used to reattach each VM inside a read closure, to load a VM by vid for the
     * no-VM-tools message, and to load and save the VM usage summary row.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
        // Any Throwable, including Errors, is wrapped so callers only see
        // VmwareMonitoringServiceException; nothing collected before the failure is returned.
        try {
            return processCollectVmData(request);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Starts process to collect data from all VMs.
     * @param request VmwareDataCollectionRequest includes request information.
     * @return List<MonitoringCollectedData> - contains info about collected data.
     * @throws Exception - when invoke error occurs.
     */
    @SuppressWarnings("unchecked")
    private List<MonitoringCollectedData> processCollectVmData(VmwareDataCollectionRequest request) throws Exception {
        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);

        // Request vids are turned into numeric ids because the DAO lookup of VM rows works by id.
        List<Long> vmIds = request.getSourceVids().stream()
                .map(InventoryTypeService::getIdFromVid)
                .collect(Collectors.toList());
        List<MonitoringObjectDto> vmMonitoringDtos = vmwareMonitoringDao.getMonitoringVmInfos(vmIds);
        // The morid list and the morid-to-vid map are filled only for VMs that are both accessible
        // and powered on. The map turns the entity morid returned by vCenter back into an
        // inventory vid.
        List<String> vmMorids = new ArrayList<>();
        Map<String, String> vmMoridMap = new HashMap<>(2);

        // Kept alongside the morids so VMs that get no CPU samples can be reported one by one.
        List<VirtualMachine> virtualMachines = new ArrayList<>();

        // These counts feed the summary row. A VM whose check throws is counted in none of them.
        Integer countPoweredOff = 0;
        Integer countPoweredOn = 0;
        Integer countInaccessible = 0;

        for (MonitoringObjectDto dto : vmMonitoringDtos) {
            final VirtualMachine vm = new VirtualMachine();
            vm.setId(dto.getId())
                    .setName(dto.getName())
                    .setMorId(dto.getMorId());
            try {
                // Accessibility is read from the VM reattached inside a read closure rather than
                // from the transient object built from the DTO. The unchecked cast to T is why the
                // method suppresses unchecked warnings.
                boolean isAccessible = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) Boolean.valueOf(gr.reattach(vm).isAccessible());
                    }
                });
                // An inaccessible VM is counted, logged and given an error event, then skipped
                // whatever its power state.
                if (!isAccessible) {
                    countInaccessible++;
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{request.getDiscoveryItem(), vm}),
                            "monitoring.service.data.collection.vm.inaccessible");
                    monitoringService.resetAndGenerateEventError277(vm, VmwareConstants.TYPE.VMWARE_VM_MONITORING.getTypeUuid());
                    continue;
                }

                String vmVid = InventoryTypeService.toVid(vm);

                // Only the ON state is collected. Any other state, including a null one (the
                // constant's equals returns false), counts as powered off.
                if (MonitoringObjectDto.POWER_STATE.ON.equals(dto.getPowerState())) {
                    vmMorids.add(dto.getMorId());
                    vmMoridMap.put(dto.getMorId(), vmVid);
                    virtualMachines.add(vm);
                    countPoweredOn++;
                } else {
                    countPoweredOff++;
                }
            } catch (Throwable t) {
                // A failure for one VM is logged and raised as a no-data event, and the loop goes
                // on with the next VM.
                alerter.error(t);
                monitoringService.resetAndGenerateEventError278(vm, VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid(),
                        Lang.get("monitoring.service.data.collection.nodata.reason"));
            }
        }

        // With no powered-on accessible VM, every query is skipped. The summary is still saved
        // below if any VM row was loaded.
        if (!vmMorids.isEmpty()) {
            // The dataMapping of each returned DTO is keyed by these metrics' toString values,
            // which the memory and disk builders use to read them back.
            List<VmwareMntConstants.METRIC> propertyCounterTypes = new ArrayList<>();
            propertyCounterTypes.add(VmwareMntConstants.METRIC.VM_GUEST_DISK_FREE_SPACE);
            propertyCounterTypes.add(VmwareMntConstants.METRIC.VM_MEMORY_SIZE);
            propertyCounterTypes.add(VmwareMntConstants.METRIC.VM_GUEST_MEMORY_USAGE_SPACE);

            List<MonitoringCollectedDataDto> collectedDataDtos =
                    processCollectDataForPropertyCounterTypes(request.getDiscoveryItem(), request.getSi(),
                            vmMorids, vmMoridMap, propertyCounterTypes, request.getFrequency());

            // One DTO per VM. Its memory points are appended before its disk points.
            for (MonitoringCollectedDataDto dto : collectedDataDtos) {
                monitoringCollectedDatas.addAll(
                        processVmMemoryUsage(dto, request.getStartTime(), request.getFrequency()));
                monitoringCollectedDatas.addAll(
                        processVmDiskUsage(request.getDiscoveryItem(), dto, request.getStartTime(), request.getFrequency()));
            }

            // CPU data comes from a separate performance query using the request's counter id map
            // and start time.
            List<MonitoringCollectedData> cpuDatas =
                    collectVmData(request.getDiscoveryItem(), request.getPerfMgr(), vmMoridMap, vmMorids,
                            request.getCountersIdMap(), request.getStartTime(), request.getFrequency(), virtualMachines);
            if (!cpuDatas.isEmpty()) {
                monitoringCollectedDatas.addAll(cpuDatas);
            }
        }

        // The summary is written whenever at least one VM row was loaded, even if every VM was
        // inaccessible or powered off.
        if (vmMonitoringDtos.size() > 0) {
            String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
            saveVmUsageSummary(diVid, countInaccessible, countPoweredOn, countPoweredOff);
        }

        return monitoringCollectedDatas;
    }

    /**
     * Process to collect VM memory usage.
     * @param dto MonitoringCollectedDataDto contains collected data.
     * @param startTime DateTime start time.
     * @param frequency Frequency of collection to be used for collecting.
     * @return List<MonitoringCollectedData> - contains info about process VM memory usage.
     */
    private List<MonitoringCollectedData> processVmMemoryUsage(MonitoringCollectedDataDto dto, DateTime startTime, int frequency) {
        // The vid of the DTO is used both to look up the last stored point and as the source of
        // every new point.
        String vid = dto.getSourceVid();
        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);

        Map<String, Object> dataMapping = dto.getDataMapping();

        // A missing value counts as 0. A present value must be an Integer, because the cast
        // unboxes it.
        Integer memorySizeMb =
                dataMapping.get(VmwareMntConstants.METRIC.VM_MEMORY_SIZE.toString()) != null ?
                        (int)dataMapping.get(VmwareMntConstants.METRIC.VM_MEMORY_SIZE.toString()) :
                        0;

        Integer memoryUsage =
                dataMapping.get(VmwareMntConstants.METRIC.VM_GUEST_MEMORY_USAGE_SPACE.toString()) != null ?
                        (int)dataMapping.get(VmwareMntConstants.METRIC.VM_GUEST_MEMORY_USAGE_SPACE.toString()) :
                        0;

        double percentMemoryUsage = 0.0;
        // A zero memory size leaves the percentage at 0.0 and avoids dividing by zero. Multiplying
        // by 100*100, rounding and dividing by 100.0 keeps two decimals: usage 1000 of size 3000
        // gives 3333.33, rounded to 3333, then 33.33.
        if (memorySizeMb != 0) {
            //percentage of used RAM memory with delimeter 100
            percentMemoryUsage = Math.round((float) memoryUsage * 100 * 100 / memorySizeMb) / 100.0;
        }

        // The long literals make the product long, so it cannot overflow int: 512 becomes
        // 536,870,912.
        long memoryUsageKb = memoryUsage * 1024L * 1024L;

        // Latest stored ONE_HOUR memory point for this vid relative to startTime, or null if there
        // is none.
        DateTime lastCollectedDate =
                monitoringCollectedDataDao.getLastCollectedDate(vid,
                        MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR,
                        MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE,
                        startTime);
        // With no stored point, a single point is written at startTime. Otherwise frequency/60
        // points are written, one per minute back. A frequency of 300 gives 5 points (startTime
        // down to 4 minutes before it), and a frequency below 60 gives none.
        int numberInsertData = lastCollectedDate == null ? 1 : frequency / 60;

        for (int i = 0; i < numberInsertData; i++) {

            DateTime collectedDate = startTime.plusMinutes(-i);
            long difference = 0;
            long seconds50 = 50000;

            if (lastCollectedDate != null) {
                difference = collectedDate.getMillis() - lastCollectedDate.getMillis();
            }
            // A lone point is always written. Otherwise a minute is written only if it lies more
            // than 50 000 ms after the stored point. With a stored point at 10:02, startTime 10:05
            // and frequency 300, the points for 10:05, 10:04 and 10:03 are written, while 10:02
            // and 10:01 are dropped.
            if (numberInsertData == 1 || difference > seconds50) {

                // The aggregate counter is the minute of the hour mod 10, so 10:37 gives 7.
                MonitoringCollectedData memUsageData =
                        new MonitoringCollectedData()
                                .setSourceVid(vid)
                                .setCollectedDate(collectedDate)
                                .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                                .setCounterType(MonitoringCollectedData.COUNTER_TYPE.MEMORY_USAGE_AVERAGE)
                                .setCreated(DatetimeUtils.getCurrentDatetime())
                                .setAggregated(false)
                                .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
                // Every minute gets the same reading: the percentage, the usage scaled by
                // 1024*1024, and the memory size scaled the same way.
                memUsageData.setValue(percentMemoryUsage)
                        .setValue1(memoryUsageKb)
                        .setValue2(memorySizeMb * 1024L * 1024L);

                monitoringCollectedDatas.add(memUsageData);
            }
        }
        // Points are built newest first, and reversing returns them oldest first.
        Collections.reverse(monitoringCollectedDatas);
        return monitoringCollectedDatas;
    }

    /**
     * Process to collect VM disk usage.
     * @param di VmwareDiscoveryItem - contains information about a single DiscoveryItem instance.
     * @param dto MonitoringCollectedDataDto contains collected data.
     * @param startTime DateTime start time.
     * @param frequency Frequency of collection to be used for collecting.
     * @return - contains info about process VM disk usage.
     */
    private List<MonitoringCollectedData> processVmDiskUsage(VmwareDiscoveryItem di, MonitoringCollectedDataDto dto, DateTime startTime, int frequency) {
        // Same vid and last-point scheme as the memory builder, but for the disk usage counter.
        String vid = dto.getSourceVid();
        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
        Map<String, Object> dataMapping = dto.getDataMapping();

        // The value must be a GuestDiskInfo array. A null or empty array is treated as the VM
        // having no VM tools.
        GuestDiskInfo[] guestDiskInfo = dataMapping.get(VmwareMntConstants.METRIC.VM_GUEST_DISK_FREE_SPACE.toString()) != null ?
                (GuestDiskInfo[])dataMapping.get(VmwareMntConstants.METRIC.VM_GUEST_DISK_FREE_SPACE.toString()) :
                null;

        boolean hasVmTools = guestDiskInfo != null && guestDiskInfo.length > 0;

        if (hasVmTools) {
            long totalCapacity = 0;
            long totalFreeSpace = 0;
            // Free space and capacity are summed over every guest disk, so one point covers the
            // whole VM.
            for (GuestDiskInfo diskInfo : guestDiskInfo) {
                totalFreeSpace += diskInfo.getFreeSpace();
                totalCapacity += diskInfo.getCapacity();
            }
            //total used disk space
            long totalUsedDiskCapacity = totalCapacity - totalFreeSpace;
            //percentage of used disk space with delimeter 100
            double percentUsage = Math.round((float)totalUsedDiskCapacity * 100 * 100 / totalCapacity) / 100.0;

            // Latest stored ONE_HOUR disk point for this vid, or null if there is none.
            DateTime lastCollectedDate =
                    monitoringCollectedDataDao.getLastCollectedDate(vid,
                            MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR,
                            MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE,
                            startTime);

            // Same rule as for memory: one point with no stored point, otherwise frequency/60
            // candidate minutes filtered by the 50 000 ms gap. For example, capacity 200 and free
            // 50 give used 150 and a percentage of 1,500,000/200 = 7500, rounded then divided by
            // 100.0, which is 75.0.
            int numberInsertData = lastCollectedDate == null ? 1 : frequency / 60;
            for (int i = 0; i < numberInsertData; i++) {

                DateTime collectedDate = startTime.plusMinutes(-i);
                long difference = 0;
                long seconds50 = 50000;

                if (lastCollectedDate != null) {
                    difference = collectedDate.getMillis() - lastCollectedDate.getMillis();
                }
                if (numberInsertData == 1 || difference > seconds50) {

                    MonitoringCollectedData diskUsageData =
                            new MonitoringCollectedData()
                                    .setSourceVid(vid)
                                    .setCollectedDate(collectedDate)
                                    .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                                    .setCounterType(MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE)
                                    .setCreated(DatetimeUtils.getCurrentDatetime())
                                    .setAggregated(false)
                                    .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
                    // value holds the percentage, value1 the used space and value2 the total
                    // capacity, in the units GuestDiskInfo reports.
                    diskUsageData.setValue(percentUsage)
                            .setValue1(totalUsedDiskCapacity)
                            .setValue2(totalCapacity);

                    monitoringCollectedDatas.add(diskUsageData);
                }
            }
            // Reversed so the disk points come out oldest first, like the other builders.
            Collections.reverse(monitoringCollectedDatas);

        } else {
            // Without disk info, the VM is loaded by vid only so its name can go into the message.
            // The returned list stays empty.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, dto.getSourceVid());
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di, vm}),
                    "monitoring.service.data.collection.vm.vmtools", vm.getName());
        }
        return monitoringCollectedDatas;

    }

    /**
     * Process to collect VM CPU data.
     * @param di VmwareDiscoveryItem contains information about a single DiscoveryItem instance.
     * @param perfMgr PerformanceManager of VMware.
     * @param moridMap Map<String, String> - contains morId.
     * @param vmMorids List<String> - contains morIds.
     * @param startTime DateTime start time.
     * @param frequency Frequency of collection to be used for collecting.
     * @param virtualMachineList List<VirtualMachine> - contains info about virtual machines.
     * @param countersIdMap HashMap<String, Integer> map contains counters id.
     * @return List<MonitoringCollectedData> contained info about vm cpu.
     * @throws Exception - when invoke error occurs.
     */
    private List<MonitoringCollectedData> collectVmData(VmwareDiscoveryItem di, PerformanceManager perfMgr,
                                                        Map<String, String> moridMap, List<String> vmMorids,
                                                        HashMap<String, Integer> countersIdMap,
                                                        DateTime startTime, int frequency,
                                                        List<VirtualMachine> virtualMachineList) throws Exception {

        // Taken so the finishing log can report elapsed milliseconds.
        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
                "monitoring.service.data.collection.vm.cpu.start", frequency);

        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);

        // Only these two counters are requested. Their series are told apart below by counter id.
        VmwareConstants.MONITORING_COUNTER_TYPE[] counterTypes = {
                VmwareConstants.MONITORING_COUNTER_TYPE.CPU_USAGE_AVERAGE,
                VmwareConstants.MONITORING_COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE
        };

        // If neither counter yields a metric id, nothing is queried and an empty list is returned.
        List<PerfMetricId> perfMetricIds =
                getPerfMetricIds(countersIdMap, counterTypes);

        if (perfMetricIds.isEmpty()) {
            return monitoringCollectedDatas;
        }
        // One spec set covers all powered-on VMs, built with entity type "VirtualMachine", the
        // frequency and the given argument 20.
        PerfQuerySpec[] perfQuerySpecs =
                buildPerfQuerySpecs(perfMetricIds, 20, vmMorids, "VirtualMachine", frequency);

        // A single call fetches the performance data for every requested VM.
        PerfEntityMetricBase[] perfEntityMetricBases = perfMgr.queryPerf(perfQuerySpecs);
        // An empty result means no VM got data, so each one is logged and given a no-data event.
        if (perfEntityMetricBases.length == 0) {
            for (VirtualMachine vm : virtualMachineList) {
                logNoDataAvailable(di, vm);
            }
            return monitoringCollectedDatas;
        }

        // A VM gets a no-data report when no returned entity carries its morid.
        for (VirtualMachine vm : virtualMachineList) {
            boolean haveData = false;
            for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
                if (perfEntityMetricBase.getEntity().getValue().equals(vm.getMorId())) {
                    haveData = true;
                }
            }

            if (!haveData) {
                logNoDataAvailable(di, vm);
            }
        }

        // Each returned entity is matched back to its inventory vid through the morid map.
        for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
            String morid = perfEntityMetricBase.getEntity().getValue();
            String vid = moridMap.get(morid);

            // The results are read as CSV series, one per counter and instance.
            PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) perfEntityMetricBase;

            PerfMetricSeriesCSV[] metricsValues = entityStatsCsv.getValue();

            int cpuUsageCounterId =
                    countersIdMap.get(VmwareConstants.MONITORING_COUNTER_TYPE.CPU_USAGE_AVERAGE.getValue());

            int cpuUsageMhzCounterId =
                    countersIdMap.get(VmwareConstants.MONITORING_COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE.getValue());

            List<Double> cpuUsageValues = new ArrayList<>();
            List<Double> cpuUsageMhzValues = new ArrayList<>();

            // Only the aggregate series (empty instance) with a non-empty value other than "-1" is
            // used. Per-instance series and empty results are skipped.
            for (PerfMetricSeriesCSV csv : metricsValues) {
                if (!csv.getId().getInstance().isEmpty() || csv.getValue() ==  null ||
                        csv.getValue().isEmpty() || csv.getValue().equals("-1")) {
                    continue;
                }
                if (csv.getId().getCounterId() == cpuUsageCounterId) {
                    if (csv.getId().getInstance().isEmpty() && csv.getValue() != null &&
                        !csv.getValue().isEmpty() && !csv.getValue().equals("-1")) {
                    }
                    // The comma-separated samples are reversed so the last sample comes first, and
                    // every third one (indices 0, 3, 6, ...) is kept. Samples a..g become g, d, a.
                    // The CPU builders then place index i at i minutes before startTime.
                    String[] sValues = csv.getValue().split(",");
                    ArrayUtils.reverse(sValues);
                    for (int i = 0; i < sValues.length; i++) {
                        if (i % 3 == 0) {
                            cpuUsageValues.add(Double.parseDouble(sValues[i]));
                        }
                    }
                } else if (csv.getId().getCounterId() == cpuUsageMhzCounterId) {
                    // Same reversal and every-third sampling for the MHz counter series.
                    String[] sValues = csv.getValue().split(",");
                    ArrayUtils.reverse(sValues);
                    for (int i = 0; i < sValues.length; i++) {
                        if (i % 3 == 0) {
                            cpuUsageMhzValues.add(Double.parseDouble(sValues[i]));
                        }
                    }
                }
            }

            // Both builders get the same startTime, so points with the same index share a
            // collected date.
            List<MonitoringCollectedData> vmCpuUsageValues = processVmCpuUsage(vid, cpuUsageValues, startTime);
            List<MonitoringCollectedData> vmCpuUsageMhzValues = processVmCpuUsageMhz(vid, cpuUsageMhzValues, startTime);

            monitoringCollectedDatas.addAll(vmCpuUsageValues);
            monitoringCollectedDatas.addAll(vmCpuUsageMhzValues);
        }

        // Logs elapsed milliseconds, the number of VMs queried and the frequency.
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di}),
            "monitoring.service.data.collection.vm.cpu.finished",
            DatetimeUtils.getCurrentDatetime().getMillis() - startLogTime.getMillis(),
            vmMorids.size(), frequency);

        return monitoringCollectedDatas;
    }

    /**
     * This method logs a message to alerter saying that there is no data available for requested vm and discovery item.
     * @param di VmwareDiscoveryItem contains information about a single discovery item instance.
     * @param vm VirtualMachine contains VM attributes.
     */
    private void logNoDataAvailable(VmwareDiscoveryItem di, VirtualMachine vm) {
        // Used both when the query returns no entities and when one VM is missing from the
        // results. It logs the VM and raises a no-data error event with a localized reason.
        alerter.l7info(Options.prefixedBy(new Identifiable[]{di, vm}),
                "monitoring.service.data.collection.log.nodata");

        monitoringService.resetAndGenerateEventError278(vm, VmwareConstants.TYPE.VMWARE_HOST_MONITORING.getTypeUuid(),
                Lang.get("monitoring.service.data.collection.nodata.reason"));
    }

    /**
     * Process to collect VM CPU usage data.
     * @param vid String vid.
     * @param cpuUsageValues List<Double> cpu usage values.
     * @param startTime DateTime start time.
     * @return List<MonitoringCollectedData> - contains info about vm cpu usage.
     */
    private List<MonitoringCollectedData> processVmCpuUsage(String vid, List<Double> cpuUsageValues, DateTime startTime) {

        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
        // Latest stored ONE_HOUR CPU usage point for the vid. Its collected date sets the 50 000
        // ms cutoff.
        com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto lastMnt =
                monitoringCollectedDataDao.getLastCollectedData(vid,
                MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR,
                MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE,
                startTime);

        int aggregateCounter = 0;
        // One candidate point per kept sample. Sample i is dated i minutes before startTime, so
        // the first sample lands on startTime.
        for (int i = 0; i < cpuUsageValues.size(); i++) {
            DateTime collectedDate = startTime.plusMinutes(-i);

            long difference = 0;
            long seconds50 = 50000;
            if (lastMnt != null) {
                difference = collectedDate.getMillis() - lastMnt.getCollectedDate().getMillis();
            }

            // Without a stored point every value is written. With one, only minutes more than
            // 50 000 ms after it are written.
            if (lastMnt == null || difference > seconds50) {
                // The aggregate counter is set twice in the chain, and the later call wins: the
                // minute of the hour mod 10.
                MonitoringCollectedData mnt = new MonitoringCollectedData();

                mnt.setSourceVid(vid)
                        .setCollectedDate(collectedDate)
                        .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                        .setCounterType(MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE)
                        .setCreated(DatetimeUtils.getCurrentDatetime())
                        .setAggregateCounter(aggregateCounter)
                        .setAggregated(false)
                        .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
                // The raw sample is divided by 100, so 2534 becomes 25.34.
                mnt.setValue(cpuUsageValues.get(i) / 100);
                monitoringCollectedDatas.add(mnt);
            }
        }
        // Reversed so the points come out oldest first.
        Collections.reverse(monitoringCollectedDatas);
        return monitoringCollectedDatas;
    }

    /**
     * Process to collect VM CPU usage data in MHz.
     * @param vid String vid.
     * @param cpuUsageMhzValues List<Double> - cpu usage value.
     * @param startTime DateTime start time.
     * @return List<MonitoringCollectedData> - contains info about vm cpu usage data.
     */
    private List<MonitoringCollectedData> processVmCpuUsageMhz(String vid, List<Double> cpuUsageMhzValues, DateTime startTime) {

        List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);

        // Latest stored MHz point for the vid, used for the same 50 000 ms cutoff as the usage
        // builder.
        com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto lastMnt =
                monitoringCollectedDataDao.getLastCollectedData(vid,
                MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR,
                MonitoringCollectedData.COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE,
                startTime);

        int aggregateCounter = 0;
        // Same dating as the usage builder: sample i goes to i minutes before startTime.
        for (int i = 0; i < cpuUsageMhzValues.size(); i++) {
             DateTime collectedDate = startTime.plusMinutes(-i);

            long difference = 0;
            long seconds50 = 50000;
            if (lastMnt != null) {
                difference = collectedDate.getMillis() - lastMnt.getCollectedDate().getMillis();
            }

            if (lastMnt == null || difference > seconds50) {
                // The sample is stored as parsed, without scaling, unlike the usage counter.
                MonitoringCollectedData cpuData =
                        new MonitoringCollectedData()
                                .setSourceVid(vid)
                                .setCollectedDate(collectedDate)
                                .setDataPointType(MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR)
                                .setCounterType(MonitoringCollectedData.COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE)
                                .setCreated(DatetimeUtils.getCurrentDatetime())
                                .setAggregateCounter(aggregateCounter)
                                .setAggregated(false)
                                .setValue(cpuUsageMhzValues.get(i))
                                .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
                monitoringCollectedDatas.add(cpuData);
            }
        }
        // Reversed so the points come out oldest first.
        Collections.reverse(monitoringCollectedDatas);
        return monitoringCollectedDatas;
    }

    /**
     * This method writes the result of data collection to the database.
     * @param diVid String vid of the discovery item instance.
     * @param countInaccessible Integer inaccessible vm count.
     * @param countPoweredOn Integer power on vm count.
     * @param countPoweredOff Integer power off vm count.
     */
    private void saveVmUsageSummary(String diVid, Integer countInaccessible, Integer countPoweredOn,
                                    Integer countPoweredOff) {
        // At most one summary row per discovery item for the VM_USAGE type is expected. An
        // existing row is reused, so each run overwrites the previous counts.
        MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(
                MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.VM_USAGE,
                "discoveryItemVid", diVid);
        if (metricSummary == null) {
            metricSummary = new MonitoringMetricSummary();
        }

        // value holds the inaccessible count, value1 the powered-on count and value2 the
        // powered-off count. The added time is reset to now on every save.
        metricSummary
                .setAdded(new DateTime())
                .setDiscoveryItemVid(diVid)
                .setType(MonitoringMetricSummary.REPORT_TYPE.VM_USAGE)
                .setValue(countInaccessible.longValue())
                .setValue1(countPoweredOn.longValue())
                .setValue2(countPoweredOff.longValue());
        // Saves the summary row, whether it was found or newly created.
        gr.save(metricSummary);
    }
}
