/*
 * Rebuilds the VMware monitoring scope from a SaveMonitoringRequest in one transaction. First it
 * empties the excluded-VID, object and container tables in batches. It saves containers before
 * objects, so each object can reference its parent as the saved container found by VID. Excluded
 * VIDs are saved last, exactly as given. A container or object whose discovery item cannot be
 * resolved is skipped with the error logged, without failing the save.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core.operation;

import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.dao.VmwareMonitoringDao;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.dto.Pair;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Replaces what VMware monitoring watches: the monitored containers (vCenters, hosts, clusters),
 * the monitored objects (VMs, datastores) with their parent container, and the excluded items.
 * Each item is bound to the discovery item it belongs to. The inventory policy of the request is
 * not kept here (no VMware policy rule group is stored for monitoring).
 */
@Component
public class VmwareMonitoringDataSaveOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private VmwareMonitoringDao vmwareMonitoringDao;

    @Autowired
    private VmwareMonitoringService vmwareMonitoringService;

    @Transactional(rollbackFor = Throwable.class) // the deletes are undone when a write fails
    public void run(SaveMonitoringRequest request) throws VmwareMonitoringServiceException {
        try {
            // each call deletes at most one batch of rows: repeated until none is left
            while (vmwareMonitoringDao.deleteAllMonitoringExcludedVids() > 0) {
            }
            // Objects hold a reference to their parent container, so they are deleted before the
            // containers they point to.
            while (vmwareMonitoringDao.deleteAllMonitoringObjects() > 0) {
            }
            while (vmwareMonitoringDao.deleteAllMonitoringContainers() > 0) {
            }
            // A null list in the request is treated as empty, and its part saves nothing.
            gr.write(() -> {
                // Keyed by source VID and holding the saved instances. With duplicate container
                // VIDs both rows are saved, but the later one replaces the earlier in the map.
                Map<String, MonitoringContainer> containers = new HashMap<>();
                if (request.getContainers() != null) {
                    for (MonitoringContainerDto dto : request.getContainers()) {
                        Long diId = discoveryItemId(dto.getSourceVid());
                        if (diId == null) {
                            continue;
                        }
                        // fromVid can yield null. The container is then still saved, with null
                        // source id and type.
                        Pair<String, Long> typeAndId = InventoryTypeService.fromVid(dto.getSourceVid());
                        // Every container saved here is monitored, with children not excluded.
                        // That is why the collect pass's query on the monitored flag finds all of
                        // them.
                        MonitoringContainer container = new MonitoringContainer()
                                .setPosition(dto.getPosition())
                                .setSourceId(typeAndId == null ? null : typeAndId.getTwo())
                                .setSourceVid(dto.getSourceVid())
                                .setSourceType(typeAndId == null ? null : typeAndId.getOne())
                                .setMonitored(Boolean.TRUE)
                                .setExcludeChildren(Boolean.FALSE)
                                .setDiscoveryItemId(diId);
                        // The instance returned by save is stored, so the objects below reference
                        // the persisted entity.
                        containers.put(dto.getSourceVid(), gr.save(container));
                    }
                }
                if (request.getObjects() != null) {
                    for (MonitoringObjectDto dto : request.getObjects()) {
                        Long diId = discoveryItemId(dto.getSourceVid());
                        if (diId == null) {
                            continue;
                        }
                        Pair<String, Long> typeAndId = InventoryTypeService.fromVid(dto.getSourceVid());
                        // A parent VID that is absent from the map leaves the object with a null
                        // parent. This happens when the parent was not in the request or was
                        // skipped.
                        MonitoringObject object = new MonitoringObject()
                                .setParentContainer(dto.getParentContainerSourceVid() == null ? null
                                        : containers.get(dto.getParentContainerSourceVid()))
                                .setPosition(dto.getPosition())
                                .setSourceId(typeAndId == null ? null : typeAndId.getTwo())
                                .setSourceVid(dto.getSourceVid())
                                .setSourceType(typeAndId == null ? null : typeAndId.getOne())
                                .setDiscoveryItemId(diId)
                                .setMonitored(Boolean.TRUE)
                                .setTemplate(Boolean.FALSE);
                        gr.save(object);
                    }
                }
                if (request.getExcludedVid() != null) {
                    for (String vid : request.getExcludedVid()) {
                        // Excluded VIDs are not checked against the inventory, and duplicates are
                        // stored as given.
                        gr.save(new MonitoringExcludedVid().setExcludedVid(vid));
                    }
                }
            });
        } catch (VmwareMonitoringServiceException e) {
            // Passed through as is, so it is not wrapped a second time. Any other throwable is
            // wrapped. Either way it leaves the method and rolls back the deletes.
            throw e;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * The id of the discovery item the item belongs to; null (and the item skipped) when it is
     * gone from the inventory.
     */
    private Long discoveryItemId(String vid) {
        // Any throwable from the lookup is logged and becomes null. A bad VID then only skips its
        // own item instead of failing and rolling back the whole save.
        try {
            VmwareDiscoveryItem di = vmwareMonitoringService.getVmwareDiscoveryItem(vid);
            return di == null ? null : di.getId();
        } catch (Throwable t) {
            alerter.error(t);
            return null;
        }
    }
}
