/*
 * Runs one collection pass for one discovery item. It sorts the item's monitored VIDs by inventory
 * type into VM, datastore and host groups. It then opens a single vSphere session, which every
 * group's collection shares together with one start time. All returned data points are saved
 * together only after every group has been collected, so a failure in any group saves no point of
 * the pass. Nothing connects when no group has members. If connecting fails, the vCenter's
 * monitoring summary is marked inaccessible before the error propagates.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.call.VmwareDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.MonitoringCollectedDataDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.util.common.VmwareMonitoringUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.operation.MonitoringOperationManageService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.mo.PerformanceManager;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * One periodic monitoring pass of a vCenter/ESXi discovery item: connects to it, reads the
 * performance counters it offers, collects the data of its monitored VMs, datastores and ESXi
 * hosts (monitored containers), and saves the data points. Started every few minutes by MonitoringOperationManageService.
 */
@Component
public class VmwareMonitoringDataCollectOperation implements MonitoringOperationManageService.CollectOperation {

    /** Seconds one collection pass covers. */
    public static final int FREQUENCY_SECONDS = MonitoringOperationManageService.COLLECTION_MINUTES * 60;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private MonitoringCollectedDataDao monitoringCollectedDataDao;

    @Autowired
    private VmwareMonitoringVmDataCollectionOperation vmDataCollectionOperation;

    @Autowired
    private VmwareMonitoringDatastoreDataCollectionOperation datastoreDataCollectionOperation;

    @Autowired
    private VmwareMonitoringHostDataCollectionOperation hostDataCollectionOperation;

    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    @Override
    public void collect(DiscoveryItem discoveryItem) throws Exception {
        // The item is reattached inside a read, so the entity is bound to the current session
        // before its id and connection data are used below.
        VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() throws Exception {
                return (T) gr.reattach(discoveryItem);
            }
        });
        // VMs and datastores come from the stored monitored objects. Hosts come only from
        // containers flagged as monitored for this discovery item. Containers of other kinds, such
        // as vCenters or clusters, are ignored.
        List<String> objectVids = monitoringCollectedDataDao.getMonitoringObjectVids(di.getId());
        List<String> vmVids = new ArrayList<>();
        List<String> datastoreVids = new ArrayList<>();
        List<String> hostVids = new ArrayList<>();
        gr.read(() -> {
            for (MonitoringContainer container : gr.getMultipleByAttribute(MonitoringContainer.class, null,
                    MonitoringContainer.FIELD_IS_MONITORED, true, MonitoringContainer.FIELD_DISCOVERY_ITEM_ID, di.getId())) {
                try {
                    // A container whose VID no longer resolves throws a RuntimeException and is
                    // skipped, so one removed host does not abort the pass.
                    if (InventoryUtils.get(gr, container.getSourceVid()) instanceof EsxHost) {
                        hostVids.add(container.getSourceVid());
                    }
                } catch (RuntimeException e) {
                    // gone from the inventory: not collected
                }
            }
            // A failed lookup leaves item null, and null matches neither instanceof test. Such
            // VIDs, and objects of any other type, are dropped.
            for (String vid : objectVids) {
                Identifiable item;
                try {
                    item = InventoryUtils.get(gr, vid);
                } catch (RuntimeException e) {
                    item = null;
                }
                if (item instanceof VirtualMachine) {
                    vmVids.add(vid);
                } else if (item instanceof Datastore) {
                    datastoreVids.add(vid);
                }
            }
        });
        if (vmVids.isEmpty() && datastoreVids.isEmpty() && hostVids.isEmpty()) {
            return;
        }
        // Taken before connecting. It becomes the collected date of every data point of this pass
        // and the base of the duration logged at the end.
        DateTime startTime = DatetimeUtils.getCurrentDatetime();
        ServiceInstance si;
        try {
            si = VmwareUtils.createServiceInstance(gr, di);
        } catch (Exception unreachable) {
            // the vCenter's summaries show its items inaccessible until it answers again
            gr.write(() -> vmwareMonitoringService.updateInaccessibleMonitoringSummary(InventoryTypeService.toVid(di)));
            throw unreachable;
        }
        try {
            // One session and performance manager serve all three groups, in the order VMs,
            // datastores, hosts. An exception from one group stops the groups after it.
            PerformanceManager perfMgr = si.getPerformanceManager();
            List<MonitoringCollectedData> collected = new ArrayList<>();
            if (!vmVids.isEmpty()) {
                collected.addAll(vmDataCollectionOperation.collect(request(di, si, perfMgr, vmVids, startTime)));
            }
            if (!datastoreVids.isEmpty()) {
                collected.addAll(datastoreDataCollectionOperation.collect(request(di, si, perfMgr, datastoreVids, startTime)));
            }
            if (!hostVids.isEmpty()) {
                collected.addAll(hostDataCollectionOperation.collect(request(di, si, perfMgr, hostVids, startTime)));
            }
            // All points are saved in a single write after collecting. If any group throws, none
            // of this pass's points is saved.
            if (!collected.isEmpty()) {
                gr.write(() -> {
                    for (MonitoringCollectedData data : collected) {
                        gr.save(data);
                    }
                });
            }
            // Logs the number of points and the elapsed milliseconds from startTime to the end of
            // saving.
            alerter.l7info(Options.prefixedBy(new Identifiable[]{di}), "monitoring.service.data.collection.finished",
                    collected.size(), DatetimeUtils.getCurrentDatetime().getMillis() - startTime.getMillis());
        } finally {
            // Runs even when a collection fails. si is never null here, because a failed
            // connection rethrows before this block.
            si.close();
        }
    }

    /**
     * Each call rebuilds the counter-id map from the same performance manager, so it is built once
     * per non-empty group. Every request carries the same VID group's list, session and start
     * time.
     */
    private VmwareDataCollectionRequest request(VmwareDiscoveryItem di, ServiceInstance si, PerformanceManager perfMgr,
            List<String> vids, DateTime startTime) {
        return new VmwareDataCollectionRequest()
                .setDiscoveryItem(di)
                .setSourceVids(vids)
                .setSi(si)
                .setPerfMgr(perfMgr)
                .setCountersIdMap(VmwareMonitoringUtils.buildCountersIdMap(perfMgr))
                .setStartTime(startTime)
                .setFrequency(FREQUENCY_SECONDS);
    }
}
