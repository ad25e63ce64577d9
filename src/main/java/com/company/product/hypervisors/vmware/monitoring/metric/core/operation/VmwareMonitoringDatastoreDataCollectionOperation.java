/*
 * Gathers disk usage samples for the datastores named in a VMware collection request and saves
 * per-discovery-item summaries of capacity and accessibility. collect delegates to
 * processCollectDatastoreData, which loads a monitoring record per datastore id, checks
 * accessibility through the resolver, then sends each accessible datastore either down a direct
 * path reading its DatastoreSummary or into one batched performance-manager query. Both paths emit
 * ONE_HOUR DISK_USAGE_AVERAGE points, one per minute back from the start time when earlier data
 * exists. The collected points and the accessible/inaccessible counts then feed two
 * MonitoringMetricSummary records keyed by the discovery item vid.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.MONITORING_COUNTER_TYPE;
import com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.COUNTER_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData.DATA_POINT_TYPE;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreSummary;
import com.vmware.vim25.PerfEntityMetricBase;
import com.vmware.vim25.PerfEntityMetricCSV;
import com.vmware.vim25.PerfMetricId;
import com.vmware.vim25.PerfMetricSeriesCSV;
import com.vmware.vim25.PerfQuerySpec;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.company.product.utils.DatetimeUtils.getCurrentDatetime;

@Component
public class VmwareMonitoringDatastoreDataCollectionOperation extends AbstractVmwareMonitoringDataCollectionOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Catches every Throwable, errors included, and rethrows it inside
     * VmwareMonitoringServiceException so callers handle a single checked type.
     */
    @SuppressWarnings("Duplicates")
    public List<MonitoringCollectedData> collect(VmwareDataCollectionRequest request) throws VmwareMonitoringServiceException {
        try {
            return processCollectDatastoreData(request);
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    private List<MonitoringCollectedData> processCollectDatastoreData(VmwareDataCollectionRequest request) throws Exception {
        final List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);

        // Request vids are turned into numeric ids so the DAO can return one MonitoringObjectDto
        // per known datastore.
        List<Long> dsIds = request.getSourceVids().stream()
                .map(InventoryTypeService::getIdFromVid)
                .collect(Collectors.toList());
        List<MonitoringObjectDto> dsMonitoringDtos = vmwareMonitoringDao.getMonitoringDatastoreInfos(dsIds);

        // These three collections together make up the batch: morids to query, morid-to-vid
        // lookups for attaching results, and Datastore objects for no-data reporting.
        List<String> dsMorIds = new ArrayList<>();
        Map<String, String> dsMoridMap = new HashMap<>(2);
        List<Datastore> datastores = new ArrayList<>();
        ServiceInstance si = request.getSi();
        final AboutInfo aboutInfo = si.getAboutInfo();
        // A datastore whose processing throws is counted in neither counter, so their sum can be
        // less than the number of records.
        Integer countAvailable = 0;
        Integer countInaccessible = 0;
        for (final MonitoringObjectDto dto : dsMonitoringDtos) {
            final Datastore datastore = new Datastore();
            datastore.setId(dto.getId()).setName(dto.getName()).setMorId(dto.getMorId());
            try {
                com.vmware.vim25.mo.Datastore ds = VmwareUtils.createDs(dto.getMorId(), si);
                // The Datastore built from the record is reattached inside a resolver read so that
                // isAccessible reflects stored state; the Boolean is returned through the generic
                // T.
                boolean isAccessible = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        return (T) Boolean.valueOf(gr.reattach(datastore).isAccessible());
                    }
                });
                // Inaccessible datastores yield no data points; they are logged and event 277 is
                // raised for them instead.
                if (!isAccessible) {
                    countInaccessible++;
                    alerter.l7info(Options.prefixedBy(request.getDiscoveryItem(), datastore), "monitoring.service.data.collection.ds.inaccessible");
                    monitoringService.resetAndGenerateEventError277(datastore, TYPE.VMWARE_DS_MONITORING.getTypeUuid());
                } else {
                    // Uses the direct summary path when no virtual center exists for this
                    // datastore id or the API version string is exactly "5.5"; otherwise the
                    // datastore is queued for the batched query below.
                    if (!vmwareMonitoringDao.isExistVirtualCenter(dto.getId()) || "5.5".equals(aboutInfo.getApiVersion())) {
                        monitoringCollectedDatas.addAll(collectDatastoreData(request.getDiscoveryItem(), datastore, ds, request.getStartTime(), request.getFrequency()));
                    } else {
                        dsMorIds.add(dto.getMorId());
                        dsMoridMap.put(dto.getMorId(), InventoryTypeService.toVid(datastore));
                        datastores.add(datastore);
                    }
                    // Reached only after the direct path has returned, so a datastore whose direct
                    // collection throws is not counted as available.
                    countAvailable++;
                }
            } catch (Throwable t) {
                // A failure is confined to one datastore: it is logged, event 278 is raised with
                // the no-data reason, and the loop moves on.
                alerter.error(t);
                monitoringService.resetAndGenerateEventError278(datastore, TYPE.VMWARE_DS_MONITORING.getTypeUuid(), Lang.get("monitoring.service.data.collection.nodata.reason"));
            }
        }
        // The performance manager is called only when at least one datastore was queued.
        if (!dsMorIds.isEmpty()) {
            List<MonitoringCollectedData> dsDatas = collectDatastoreData(request.getDiscoveryItem(), request.getPerfMgr(), dsMoridMap, dsMorIds, request.getCountersIdMap(), request.getStartTime(), request.getFrequency(), datastores);
            if (!dsDatas.isEmpty()) {
                monitoringCollectedDatas.addAll(dsDatas);
            }
        }

        String diVid = InventoryTypeService.toVid(request.getDiscoveryItem());
        // The capacity summary is written only when points exist, but the usage summary is written
        // whenever records were loaded, even if every datastore failed and both counts are zero.
        if (!monitoringCollectedDatas.isEmpty()) {
            saveDatastoreCapacitySummary(diVid, monitoringCollectedDatas);
        }
        if (dsMonitoringDtos.size() > 0) {
            saveDatastoreUsageSummary(diVid, countInaccessible, countAvailable);
        }

        return monitoringCollectedDatas;
    }

    /**
     * Batched path: one queryPerf call covers every queued morid, and each returned entity's
     * aggregate CSV series are reduced to one capacity and one usage figure.
     */
    private List<MonitoringCollectedData> collectDatastoreData(VmwareDiscoveryItem di, PerformanceManager perfMgr, Map<String, String> moridMap, List<String> morids, HashMap<String, Integer> countersIdMap, DateTime startTime, int frequency, List<Datastore> datastores) throws Exception {
        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(di), "monitoring.service.data.collection.ds.start", frequency);
        final List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);

        MONITORING_COUNTER_TYPE[] counterTypes = {MONITORING_COUNTER_TYPE.DISK_CAPACITY_LATEST, MONITORING_COUNTER_TYPE.DISK_USED_LATEST};
        List<PerfMetricId> perfMetricIds = getPerfMetricIds(countersIdMap, counterTypes);

        // With no metric ids for the two counters there is nothing to query, so an empty list is
        // returned at once.
        if (perfMetricIds.isEmpty()) {
            return monitoringCollectedDatas;
        }

        PerfQuerySpec[] perfQuerySpecs = buildPerfQuerySpecs(perfMetricIds, 1800, morids, "Datastore", frequency);
        PerfEntityMetricBase[] perfEntityMetricBases = perfMgr.queryPerf(perfQuerySpecs);
        // An empty response marks every queued datastore as having no data.
        if (perfEntityMetricBases.length == 0) {
            for (Datastore ds : datastores) {
                logNoDataAvailable(di, ds);
            }
            return monitoringCollectedDatas;
        }

        // Datastores absent from a non-empty response are flagged one by one; entities that are
        // present are processed below.
        for (Datastore ds : datastores) {
            boolean haveData = false;
            for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
                if (perfEntityMetricBase.getEntity().getValue().equals(ds.getMorId())) {
                    haveData = true;
                }
            }
            if (!haveData) {
                logNoDataAvailable(di, ds);
            }
        }


        for (PerfEntityMetricBase perfEntityMetricBase : perfEntityMetricBases) {
            String morid = perfEntityMetricBase.getEntity().getValue();
            String vid = moridMap.get(morid);

            // The cast assumes each returned entity carries CSV series.
            PerfEntityMetricCSV entityStatsCsv = (PerfEntityMetricCSV) perfEntityMetricBase;
            PerfMetricSeriesCSV[] metricsValues = entityStatsCsv.getValue();
            // Only the capacity counter id is matched; any other aggregate series is treated as
            // usage.
            int capacityCounterId = countersIdMap.get(MONITORING_COUNTER_TYPE.DISK_CAPACITY_LATEST.getValue());
            long capacityValue = 0L;
            long usageValue = 0L;
            for (PerfMetricSeriesCSV csv : metricsValues) {
                // Only series with an empty instance and a non-empty value are read; the last
                // comma-separated sample is taken, so "100,200,300" gives "300".
                if (csv.getId().getInstance().isEmpty() && csv.getValue() != null && !csv.getValue().isEmpty()) {
                    String lastValue;
                    if (csv.getValue().lastIndexOf(",") > -1) {
                        lastValue = csv.getValue().substring(csv.getValue().lastIndexOf(",") + 1);
                    } else {
                        lastValue = csv.getValue();
                    }
                    // A "-1" sample is skipped and the previous value stays, which is 0 if nothing
                    // else was read.
                    if (lastValue.equals("-1")) {
                        continue;
                    }
                    if (csv.getId().getCounterId() == capacityCounterId) {
                        capacityValue = Long.parseLong(lastValue);
                    } else {
                        usageValue = Long.parseLong(lastValue);
                    }
                }
            }
            DateTime lastCollectedDate = monitoringCollectedDataDao.getLastCollectedDate(vid, DATA_POINT_TYPE.ONE_HOUR, COUNTER_TYPE.DISK_USAGE_AVERAGE, startTime);
            // With no earlier point a single point is written; otherwise frequency / 60 points, so
            // frequency 300 gives 5 points at startTime and 1 to 4 minutes before it, and a
            // frequency below 60 gives none.
            int numberInsertData = lastCollectedDate == null ? 1 : frequency / 60;
            for (int i = 0; i < numberInsertData; i++) {
                DateTime collectedDate = startTime.plusMinutes(-i);
                long difference = 0;
                long seconds50 = 50000;
                if (lastCollectedDate != null) {
                    difference = collectedDate.getMillis() - lastCollectedDate.getMillis();
                }
                // A backfilled minute is written only if it lies more than 50,000 ms after the
                // last stored point; with the last point 2 minutes before startTime, i = 0 and 1
                // are written and i = 2 and 3 are skipped.
                if (numberInsertData == 1 || difference > seconds50) {
                    // The aggregate counter is the minute of the hour modulo 10, so minute 37
                    // gives 7.
                    final MonitoringCollectedData diskUsageData = new MonitoringCollectedData()
                            .setSourceVid(vid)
                            .setCollectedDate(collectedDate)
                            .setDataPointType(DATA_POINT_TYPE.ONE_HOUR)
                            .setCounterType(COUNTER_TYPE.DISK_USAGE_AVERAGE)
                            .setCreated(getCurrentDatetime())
                            .setAggregated(false)
                            .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);

                    // The percentage is rounded to two decimals: usage 250 and capacity 1000 give
                    // round(250 * 10000 / 1000) / 100 = 25.0; value1 and value2 are the counter
                    // values scaled by 1024.
                    if (capacityValue > 0L) {
                        Double percentVal = (double) (Math.round(usageValue * 100L * 100.f / (float) capacityValue)) / 100.0;
                        diskUsageData.setValue(percentVal).setValue1(usageValue * 1024).setValue2(capacityValue * 1024);
                    } else {
                        // A capacity of zero, whether unread or reported, yields an all-zero point
                        // instead of a division.
                        diskUsageData.setValue(0.0).setValue1(0L).setValue2(0L);
                    }

                    monitoringCollectedDatas.add(diskUsageData);
                }
            }
        }
        // Points were added newest first within each entity, so reversing puts each entity's
        // points in ascending time order and also reverses the order of entities.
        Collections.reverse(monitoringCollectedDatas);
        alerter.l7info(Options.prefixedBy(di), "monitoring.service.data.collection.ds.finished", getCurrentDatetime().getMillis() - startLogTime.getMillis(), morids.size(), frequency);
        return monitoringCollectedDatas;
    }

    /**
     * Direct path for a single datastore: used space is capacity minus free space from the
     * summary, and the same minute backfill rules as the batched path apply.
     */
    @SuppressWarnings("Duplicates")
    private List<MonitoringCollectedData> collectDatastoreData(VmwareDiscoveryItem di, final Datastore datastore, com.vmware.vim25.mo.Datastore ds, DateTime startTime, int frequency) {

        DateTime startLogTime = DatetimeUtils.getCurrentDatetime();
        alerter.l7info(Options.prefixedBy(di, datastore), "monitoring.service.data.collection.ds.start", frequency);
        final List<MonitoringCollectedData> monitoringCollectedDatas = new ArrayList<>(1);
        DatastoreSummary summary = ds.getSummary();
        long capacity = 0L;
        long usedSpace = 0L;
        Double percentVal = 0.0;
        // A null summary or zero capacity leaves percentage, used space and capacity at zero.
        if (summary != null && summary.getCapacity() != 0L) {
            long freeSpace = summary.getFreeSpace();
            capacity = summary.getCapacity();
            usedSpace = capacity - freeSpace;
            // The long division runs before rounding, so the result is truncated to two decimals:
            // used 333 of capacity 1000 gives 3330 / 100 = 33.3.
            percentVal = (double) Math.round(usedSpace * 100L * 100L / capacity) / 100;
        }
        String vid = InventoryTypeService.toVid(datastore);
        DateTime lastCollectedDate = monitoringCollectedDataDao.getLastCollectedDate(vid, DATA_POINT_TYPE.ONE_HOUR, COUNTER_TYPE.DISK_USAGE_AVERAGE, startTime);
        int numberInsertData = lastCollectedDate == null ? 1 : frequency / 60;
        for (int i = 0; i < numberInsertData; i++) {
            DateTime collectedDate = startTime.plusMinutes(-i);
            long difference = 0;
            long seconds50 = 50000;
            if (lastCollectedDate != null) {
                difference = collectedDate.getMillis() - lastCollectedDate.getMillis();
            }
            if (numberInsertData == 1 || difference > seconds50) {
                MonitoringCollectedData diskUsageData = new MonitoringCollectedData()
                        .setSourceVid(vid)
                        .setCollectedDate(collectedDate)
                        .setDataPointType(DATA_POINT_TYPE.ONE_HOUR)
                        .setCounterType(COUNTER_TYPE.DISK_USAGE_AVERAGE)
                        .setCreated(getCurrentDatetime())
                        .setAggregated(false)
                        .setAggregateCounter(collectedDate.getMinuteOfHour() % 10);
                // Unlike the batched path, used space and capacity are stored exactly as the
                // summary reports them, with no scaling.
                diskUsageData.setValue(percentVal)
                        .setValue1(usedSpace)
                        .setValue2(capacity);

                monitoringCollectedDatas.add(diskUsageData);
            }
        }
        // Reversed so the points run from oldest to newest.
        Collections.reverse(monitoringCollectedDatas);
        alerter.l7info(Options.prefixedBy(di, datastore), "monitoring.service.data.collection.ds.finished", getCurrentDatetime().getMillis() - startLogTime.getMillis(), 1, frequency);
        return monitoringCollectedDatas;
    }

    /**
     * Reports a datastore as having no data with the same event 278 and reason used when
     * processing a datastore fails.
     */
    private void logNoDataAvailable(VmwareDiscoveryItem di, Datastore ds) {
        alerter.l7info(Options.prefixedBy(di, ds), "monitoring.service.data.collection.log.nodata");
        monitoringService.resetAndGenerateEventError278(ds, TYPE.VMWARE_DS_MONITORING.getTypeUuid(), Lang.get("monitoring.service.data.collection.nodata.reason"));
    }

    /**
     * Keeps one DATASTORE_USAGE record per discovery item, updating it in place if found: value is
     * the inaccessible count, value1 the available count and value2 their sum.
     */
    private void saveDatastoreUsageSummary(String diVid, Integer countInaccessible, Integer countAvailable) {
        MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE,
                "discoveryItemVid", diVid
        );
        if (metricSummary == null) {
            metricSummary = new MonitoringMetricSummary();
        }
        metricSummary.setAdded(new DateTime())
                .setDiscoveryItemVid(diVid)
                .setType(MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE)
                .setValue((long) countInaccessible)
                .setValue1((long) countAvailable)
                .setValue2((long) (countInaccessible + countAvailable));
        gr.save(metricSummary);
    }

    private void saveDatastoreCapacitySummary(String diVid, List<MonitoringCollectedData> monitoringCollectedData) {
        Long usedSummary = 0L;
        Long availableSummary = 0L;
        // Sums used bytes and free bytes (capacity minus used) over one sample per datastore.
        Set<String> countedVids = new HashSet<>();
        // Every point of one datastore carries the same used and capacity values, so only the
        // first point per vid is summed; five points with used 10 and capacity 30 add 10 used and
        // 20 free once.
        for (MonitoringCollectedData dsData : monitoringCollectedData) {
            if (!countedVids.add(dsData.getSourceVid())) {
                continue;
            }
            usedSummary += dsData.getValue1();
            availableSummary += (dsData.getValue2() - dsData.getValue1());
        }

        // Upserts the single DATASTORE_CAPACITY record for the discovery item, with value2 holding
        // total capacity as used plus free.
        MonitoringMetricSummary metricSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY,
                "discoveryItemVid", diVid);
        if (metricSummary == null) {
            metricSummary = new MonitoringMetricSummary();
        }
        metricSummary.setAdded(new DateTime())
                .setDiscoveryItemVid(diVid)
                .setType(MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY)
                .setValue(usedSummary)
                .setValue1(availableSummary)
                .setValue2(usedSummary + availableSummary);
        gr.save(metricSummary);
    }

}
