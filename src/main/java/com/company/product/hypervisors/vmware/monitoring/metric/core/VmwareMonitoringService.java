/*
 * Looks up and maintains VMware monitoring state kept as MonitoringMetricSummary rows and
 * inventory objects. getVmwareDiscoveryItem resolves an inventory object by vid and returns the
 * discovery item of whichever VMware inventory type it turns out to be. resetMonitoringSummary
 * deletes summary rows of a discovery item once the kinds of objects they summarise no longer
 * exist. updateInaccessibleMonitoringSummary rewrites a discovery item's summary rows when it
 * cannot be reached. All three methods wrap any Throwable in VmwareMonitoringServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class VmwareMonitoringService {
    
    @Autowired
    private GenericResolver gr;

    @Transactional(readOnly = true)
    public VmwareDiscoveryItem getVmwareDiscoveryItem(String monitoredVid) throws VmwareMonitoringServiceException {
        try {
            // The cast to Identifiable runs before the type checks, so a found object that is not
            // Identifiable raises ClassCastException, which is wrapped below.
            Identifiable sourceContainer = (Identifiable) InventoryUtils.getExisting(gr, monitoredVid);
            // Stays null when the object is none of the seven listed types, so callers must handle
            // a null result.
            VmwareDiscoveryItem discoveryItem = null;
            // The branches differ only in the concrete class; a VMware inventory type not listed
            // here yields null rather than an error.
            if (sourceContainer instanceof EsxHost) {
                EsxHost host = (EsxHost) sourceContainer;
                discoveryItem = host.getDiscoveryItem();
            } else if (sourceContainer instanceof VirtualCenter) {
                VirtualCenter virtualCenter = (VirtualCenter) sourceContainer;
                discoveryItem = virtualCenter.getDiscoveryItem();
            } else if (sourceContainer instanceof Datacenter) {
                Datacenter datacenter = (Datacenter) sourceContainer;
                discoveryItem = datacenter.getDiscoveryItem();
            } else if (sourceContainer instanceof ResourcePool) {
                ResourcePool resourcePool = (ResourcePool) sourceContainer;
                discoveryItem = resourcePool.getDiscoveryItem();
            } else if (sourceContainer instanceof Folder) {
                Folder folder = (Folder) sourceContainer;
                discoveryItem = folder.getDiscoveryItem();
            } else if (sourceContainer instanceof Datastore) {
                Datastore datastore = (Datastore) sourceContainer;
                discoveryItem = datastore.getDiscoveryItem();
            } else if (sourceContainer instanceof VirtualMachine) {
                VirtualMachine virtualMachine = (VirtualMachine) sourceContainer;
                discoveryItem = virtualMachine.getDiscoveryItem();
            }
            return discoveryItem;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    public void resetMonitoringSummary() throws VmwareMonitoringServiceException {
        try {
            // Works per distinct discovery-item vid found in existing summaries, so discovery
            // items with no summary row are never visited.
            List<String> diVids = gr.getUniqueValues(MonitoringMetricSummary.class, "discoveryItemVid");
            for (String diVid : diVids) {
                // Summaries are keyed by vid, while MonitoringObject and MonitoringContainer rows
                // are keyed by numeric id, so the id is derived from the vid before the existence
                // checks.
                Long id = InventoryTypeService.getIdFromVid(diVid);
                // Template VMs are excluded, so a discovery item whose only VMs are templates
                // counts as having no monitored VM and loses its VM_USAGE summary.
                boolean existMonitoriedVM = gr.exists(MonitoringObject.class, "isTemplate", false, "sourceType", VmwareConstants.TYPE.VM.getValue(), "discoveryItemId", id);
                boolean existMonitoriedDatastore = gr.exists(MonitoringObject.class, "sourceType", VmwareConstants.TYPE.VMWARE_DATASTORE.getValue(), "discoveryItemId", id);
                // Only containers flagged as monitored count, and this one check governs all three
                // host-related summary types: PHYSICAL_CPU, PHYSICAL_MEMORY and HOST_USAGE.
                boolean existMonitoriedHost = gr.exists(MonitoringContainer.class, "isMonitored", true, "discoveryItemId", id);

                // The three flags are computed up front and each independently decides which
                // summary types go. For example, a discovery item with monitored hosts but no VMs
                // keeps its host summaries and loses only VM_USAGE.
                if (!existMonitoriedHost) {
                    gr.removeByAttribute(MonitoringMetricSummary.class,
                            null,
                            "type",
                            MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU,
                            "discoveryItemVid",
                            diVid);
                    gr.removeByAttribute(MonitoringMetricSummary.class,
                            null,
                            "type",
                            MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY,
                            "discoveryItemVid",
                            diVid);
                    gr.removeByAttribute(MonitoringMetricSummary.class,
                            null,
                            "type",
                            MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE,
                            "discoveryItemVid",
                            diVid);
                }

                if (!existMonitoriedVM) {
                    gr.removeByAttribute(MonitoringMetricSummary.class,
                            null,
                            "type",
                            MonitoringMetricSummary.REPORT_TYPE.VM_USAGE,
                            "discoveryItemVid",
                            diVid);
                }

                // Both datastore summary types are removed when no datastore object remains,
                // whatever any monitored flag says, because the datastore check filters only on
                // source type and discovery item.
                if (!existMonitoriedDatastore) {
                    gr.removeByAttribute(MonitoringMetricSummary.class,
                            null,
                            "type", 
                            MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY,
                            "discoveryItemVid",
                            diVid);
                    gr.removeByAttribute(MonitoringMetricSummary.class,
                            null,
                            "type", 
                            MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE,
                            "discoveryItemVid",
                            diVid);
                }
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Zeroes the CPU, memory and datastore-capacity summaries. For the usage summaries it moves
     * value1 (and, for VM usage, value2) into value before clearing them, so the total across the
     * fields is kept. Missing rows are skipped, and each existing row is saved on its own.
     */
    public void updateInaccessibleMonitoringSummary(String diVid) throws VmwareMonitoringServiceException {
        try {
            MonitoringMetricSummary cpuSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU, "discoveryItemVid", diVid);
            if (cpuSummary!=null) {
                cpuSummary.setValue(0L).setValue1(0L).setValue2(0L);
                gr.save(cpuSummary);
            }

            MonitoringMetricSummary memSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY, "discoveryItemVid", diVid);
            if (memSummary!=null) {
                memSummary.setValue(0L).setValue1(0L).setValue2(0L);
                gr.save(memSummary);
            }

            MonitoringMetricSummary hostSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE, "discoveryItemVid", diVid);
            if (hostSummary!=null) {
                // Folds value1 into value: value 4 and value1 6 become value 10 and value1 0;
                // value2 is left as it was.
                hostSummary.setValue(hostSummary.getValue() + hostSummary.getValue1()).setValue1(0L);
                gr.save(hostSummary);
            }

            MonitoringMetricSummary vmSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.VM_USAGE, "discoveryItemVid", diVid);
            if (vmSummary!=null) {
                // The same fold over three fields: values 2, 3 and 5 become 10, 0 and 0.
                vmSummary.setValue(vmSummary.getValue() + vmSummary.getValue1() + vmSummary.getValue2()).setValue1(0L).setValue2(0L);
                gr.save(vmSummary);
            }

            MonitoringMetricSummary dsCapacitySummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid);
            if (dsCapacitySummary!=null) {
                // Capacity figures are cleared outright rather than folded, unlike the usage
                // summaries.
                dsCapacitySummary.setValue(0L).setValue1(0L).setValue2(0L);
                gr.save(dsCapacitySummary);
            }

            MonitoringMetricSummary dsSummary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE, "discoveryItemVid", diVid);
            if (dsSummary!=null) {
                // The same two-field fold as HOST_USAGE: value 7 and value1 1 become 8 and 0, with
                // value2 untouched.
                dsSummary.setValue(dsSummary.getValue() + dsSummary.getValue1()).setValue1(0L);
                gr.save(dsSummary);
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
