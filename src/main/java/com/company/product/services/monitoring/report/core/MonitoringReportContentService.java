/*
 * compute reads the licence figures first. It then does its reading and writing inside one
 * gr.write block: it clears the report's earlier rows and collects the report's scope and
 * exclusions. Next it filters the inventory's hosts, VMs and datastores. Finally it saves the
 * vCenter, host, datastore and protection rows before the three summaries. The static inReport and
 * vid helpers decide membership from an item's chain of parents, and physicalTotal reads the
 * monitoring pass's physical totals.
 */
package com.company.product.services.monitoring.report.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.ResourceUsageSummaryResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The content of a monitoring report, computed when it runs: the ESXi hosts, VMs and datastores of its containers and
 * objects (an item counts when it or a container above it is in the report and none of them is excluded; a datastore
 * also when a host of the report has it), as rows stored under the report's id in place of the earlier ones: the
 * vCenters' counts (CPU and memory from the monitoring pass's physical summaries), each host's cores and VMs, each
 * datastore's capacity, free space and VMs, each VM with its host's sockets, licensed (taking a unit of the licence) when
 * a backup job protects it, the licence use and the summaries of each family.
 */
@Service
public class MonitoringReportContentService {

    /**
     * Every row type saved under a report's id; compute deletes these first, so a new row type
     * must be listed here or its rows would pile up across runs.
     */
    private static final List<Class<?>> ROWS = List.of(MonitoringReportSummary.class, MonitoringReportInfrastructureVCenter.class,
            MonitoringReportInfrastructureHost.class, MonitoringReportDatastoreCapacity.class, MonitoringReportProtectionHost.class);

    /**
     * 2^30 bytes. It turns byte counts into GiB, and divided once more by 1024, into TiB.
     */
    private static final double GB = 1024.0 * 1024 * 1024;

    /**
     * All inventory reads and report row writes go through this resolver.
     */
    @Autowired
    private GenericResolver gr;

    /**
     * Supplies the tenant's usage, the available resources, the limit mode and the licence state.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Computes and stores the report's rows; returns them by the names the mail template reads.
     */
    public Map<String, Object> compute(MonitoringReport report) throws Exception {
        // Insertion order is kept, so the template sees the keys in the order they are put below.
        Map<String, Object> content = new LinkedHashMap<>();
        // Usage is taken for the current tenant, while availability is read without one.
        ResourceUsageSummaryResponse used = licensingService.getResourceUsageSummary(MultitenancyInfoService.getTenantIdentifier());
        ResourceUsageSummaryResponse available = licensingService.getAvailableResource();
        // In socket mode the protection summary reports sockets, otherwise VM counts.
        boolean sockets = licensingService.getLicensingMode() == LicensingConstants.LIMIT_MODE.SOCKET;
        // A missing licence state counts as not a workload licence.
        boolean workload = licensingService.getState() != null && licensingService.getState().isWorkloadLicense();
        // content is filled inside this block and returned only after write returns.
        gr.write(() -> {
            Long id = report.getId();
            // Rerunning a report replaces its rows instead of adding to them.
            for (Class<?> rows : ROWS) {
                gr.removeByAttribute(rows, null, "reportId", id);
            }
            // Container and object vids share one set, because inReport treats them alike.
            Set<String> scope = new HashSet<>();
            gr.getMultipleByAttribute(MonitoringReportContainer.class, null, "reportId", id).forEach(c -> scope.add(c.getSourceVid()));
            gr.getMultipleByAttribute(MonitoringReportObject.class, null, "reportId", id).forEach(o -> scope.add(o.getSourceVid()));
            Set<String> excluded = new HashSet<>();
            gr.getMultipleByAttribute(MonitoringReportExcludedVid.class, null, "reportId", id).forEach(e -> excluded.add(e.getExcludedVid()));
            // A host's chain is itself, its cluster, its datacenter and its vCenter. With a
            // datacenter D in scope and a cluster C excluded, a host in C under D is dropped,
            // because noneMatch fails on C.
            List<EsxHost> hosts = gr.getAll(EsxHost.class).stream()
                    .filter(h -> inReport(scope, excluded, h, h.getCluster(), h.getDatacenter(), h.getVirtualCenter())).toList();
            // Templates never count; a VM's chain also includes its host, so selecting a host
            // selects its VMs.
            List<VirtualMachine> vms = gr.getAll(VirtualMachine.class).stream().filter(vm -> !vm.isVmTemplate()
                    && inReport(scope, excluded, vm, vm.getHost(), vm.getCluster(), vm.getDatacenter(), vm.getVirtualCenter())).toList();
            // && binds tighter than ||. A datastore counts either through its own chain (itself,
            // datacenter, vCenter) or when its own vid is not excluded and a selected host lists
            // it.
            List<Datastore> datastores = gr.getAll(Datastore.class).stream().filter(ds -> inReport(scope, excluded, ds, ds.getDatacenter(),
                    ds.getDatacenter().getVirtualCenter()) || !excluded.contains(vid(ds)) && hosts.stream().anyMatch(h -> h.getDatastores()
                    .contains(ds))).toList();

            // First-seen order from hosts, then VMs; datastores add no vCenters.
            Set<VirtualCenter> vcs = new LinkedHashSet<>();
            hosts.forEach(h -> vcs.add(h.getVirtualCenter()));
            vms.forEach(vm -> vcs.add(vm.getVirtualCenter()));
            // Drops the entry added for items without a vCenter.
            vcs.remove(null);
            List<MonitoringReportInfrastructureVCenter> vcRows = new ArrayList<>();
            for (VirtualCenter vc : vcs) {
                // Each vCenter row counts only the report's own hosts and VMs. Datacenters come
                // from both hosts and VMs, clusters from hosts only. The CPU total in MHz is
                // divided by 1000 into GHz. Memory bytes are rounded to GiB. The summed datastore
                // capacity becomes TiB, so 3·1024^4 bytes gives 3.
                List<EsxHost> vcHosts = hosts.stream().filter(h -> vc.equals(h.getVirtualCenter())).toList();
                List<VirtualMachine> vcVms = vms.stream().filter(vm -> vc.equals(vm.getVirtualCenter())).toList();
                // The physical totals are stored per discovery item, so the vCenter's discovery
                // item vid is the key.
                String diVid = vid(vc.getDiscoveryItem());
                vcRows.add(gr.save(new MonitoringReportInfrastructureVCenter().setReportId(id).setVcName(vc.getName())
                        .setCountDataCenters((int) Stream.concat(vcHosts.stream().map(EsxHost::getDatacenter), vcVms.stream()
                                .map(VirtualMachine::getDatacenter)).filter(Objects::nonNull).distinct().count())
                        .setCountClusters((int) vcHosts.stream().map(EsxHost::getCluster).filter(Objects::nonNull).distinct().count())
                        .setCountHosts(vcHosts.size()).setCountVms(vcVms.size())
                        .setCpuGHz(physicalTotal(diVid, MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU) / 1000.0)
                        .setMemoryGB(Math.round(physicalTotal(diVid, MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY) / GB))
                        .setCapacityTB(Math.round(datastores.stream().filter(ds -> vc.equals(ds.getDatacenter().getVirtualCenter()))
                                .mapToLong(Datastore::getCapacity).sum() / GB / 1024))));
            }
            List<MonitoringReportInfrastructureHost> hostRows = new ArrayList<>();
            for (EsxHost host : hosts) {
                List<VirtualMachine> hostVms = vms.stream().filter(vm -> host.equals(vm.getHost())).toList();
                // A missing core count counts as 0 cores.
                int cores = host.getCoreCount() == null ? 0 : host.getCoreCount();
                // vCPUs are the summed core counts of the host's report VMs.
                int vCpus = hostVms.stream().mapToInt(vm -> vm.getCoreCount() == null ? 0 : vm.getCoreCount()).sum();
                // Both ratios are rounded to two decimals. With 10 vCPUs on 4 cores,
                // round(250.0)/100 gives 2.5 per core. Across 3 VMs, round(333.3)/100 gives 3.33
                // per VM. A zero divisor gives 0.0.
                hostRows.add(gr.save(new MonitoringReportInfrastructureHost().setReportId(id).setHostname(host.getName())
                        .setVcName(host.getVirtualCenter() == null ? null : host.getVirtualCenter().getName()).setCpuCores(cores)
                        .setCountCpus(host.getSocketCount() == null ? 0 : host.getSocketCount()).setCountVms(hostVms.size())
                        .setCpuPerCores(cores == 0 ? 0.0 : Math.round(vCpus * 100.0 / cores) / 100.0)
                        .setCpuPerVMs(hostVms.isEmpty() ? 0.0 : Math.round(vCpus * 100.0 / hostVms.size()) / 100.0)));
            }
            List<MonitoringReportDatastoreCapacity> dsRows = new ArrayList<>();
            Set<VirtualMachine> dsVms = new HashSet<>();
            for (Datastore ds : datastores) {
                // A VM is on a datastore when its configuration or any of its disks lives there.
                List<VirtualMachine> onDs = vms.stream().filter(vm -> ds.equals(vm.getConfigLocation())
                        || vm.getVirtualDisks().stream().anyMatch(disk -> ds.equals(disk.getDatastore()))).toList();
                // The set counts a VM on two datastores once in DS_VM_COUNT, though it appears in
                // both rows' counts.
                dsVms.addAll(onDs);
                dsRows.add(gr.save(new MonitoringReportDatastoreCapacity().setReportId(id).setDatastoreName(ds.getName())
                        .setCapacity(ds.getCapacity()).setFreeSpace(ds.getFreeSpace()).setUsedSpace((double) (ds.getCapacity() - ds.getFreeSpace()))
                        .setCountVms(onDs.size()).setAdded(new DateTime())));
            }
            List<MonitoringReportProtectionHost> protectionRows = new ArrayList<>();
            long protectedVms = 0;
            for (VirtualMachine vm : vms) {
                // Protected means that any job object with the VM's vid belongs to a job of type
                // BACKUP; other job types don't count.
                boolean isProtected = gr.getMultipleByAttribute(JobObject.class, null, JobObject.SOURCE_VID_FIELD, vid(vm)).stream()
                        .anyMatch(o -> o.getJob().getType() == Job.TYPE.BACKUP);
                protectedVms += isProtected ? 1 : 0;
                protectionRows.add(gr.save(new MonitoringReportProtectionHost().setReportId(id).setHostVid(vid(vm.getHost()))
                        .setHostName(vm.getHost().getName()).setSocketCount(vm.getHost().getSocketCount()).setVmName(vm.getName())
                        .setVmVid(vid(vm)).setLicensed(isProtected)));
            }
            // Report-wide counts: datacenters are the distinct union from hosts and VMs, and
            // clusters come from hosts only.
            MonitoringReportSummary infrastructure = gr.save(MonitoringReportSummary.create(id)
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VC_COUNT, vcs.size())
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.DC_COUNT, Stream.concat(hosts.stream()
                            .map(EsxHost::getDatacenter), vms.stream().map(VirtualMachine::getDatacenter)).filter(Objects::nonNull).distinct().count())
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.CLUSTER_COUNT, hosts.stream().map(EsxHost::getCluster)
                            .filter(Objects::nonNull).distinct().count())
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.HOST_COUNT, hosts.size())
                    .addInfrastructureValue(MonitoringReportSummary.INFRAS_VALUE_TYPE.VM_COUNT, vms.size()));
            // The capacity here stays in bytes, unlike the TiB in the vCenter rows.
            MonitoringReportSummary datastore = gr.save(MonitoringReportSummary.create(id)
                    .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_COUNT, datastores.size())
                    .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_CAPACITY, datastores.stream().mapToLong(Datastore::getCapacity).sum())
                    .addDsCapacityValue(MonitoringReportSummary.DS_VALUE_TYPE.DS_VM_COUNT, dsVms.size()));
            // Unprotected VMs are the report's VMs minus the protected ones; the workload flag is
            // stored as 1 or 0.
            MonitoringReportSummary protection = gr.save(MonitoringReportSummary.create(id)
                    .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.USED_LICENSES, sockets ? used.getSockets() : used.getVms())
                    .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.AVAILABLE_LICENSES,
                            sockets ? available.getSockets() : available.getVms())
                    .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.PROTECTED_VMS, protectedVms)
                    .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.UNPROTECTED_VMS, vms.size() - protectedVms)
                    .addProtectionValue(MonitoringReportSummary.PROTECTION_VALUE_TYPE.IS_WORKLOAD_LICENSE, workload ? 1 : 0));
            // Each summary is read back for every constant of its family and keyed by the
            // constant's name.
            Map<String, Double> infrastructureValues = new LinkedHashMap<>();
            for (MonitoringReportSummary.INFRAS_VALUE_TYPE type : MonitoringReportSummary.INFRAS_VALUE_TYPE.values()) {
                infrastructureValues.put(type.name(), infrastructure.getInfrastructureValue(type));
            }
            Map<String, Double> datastoreValues = new LinkedHashMap<>();
            for (MonitoringReportSummary.DS_VALUE_TYPE type : MonitoringReportSummary.DS_VALUE_TYPE.values()) {
                datastoreValues.put(type.name(), datastore.getDsCapacityValue(type));
            }
            Map<String, Double> protectionValues = new LinkedHashMap<>();
            for (MonitoringReportSummary.PROTECTION_VALUE_TYPE type : MonitoringReportSummary.PROTECTION_VALUE_TYPE.values()) {
                protectionValues.put(type.name(), protection.getProtectionValue(type));
            }
            // These keys are the names compute's result map is read by.
            content.put("infrastructure", infrastructureValues);
            content.put("datastoreSummary", datastoreValues);
            content.put("protectionSummary", protectionValues);
            content.put("vcenters", vcRows);
            content.put("hosts", hostRows);
            content.put("datastores", dsRows);
            content.put("protection", protectionRows);
        });
        // Returns the map filled inside the write block.
        return content;
    }

    /** Whether the item or a container above it is in the report, and none of them is excluded. */
    private static boolean inReport(Set<String> scope, Set<String> excluded, Object... chain) {
        // Chain entries whose vid is null, such as a missing cluster, are dropped. If every vid is
        // null, anyMatch is false and the item is out.
        List<String> vids = Stream.of(chain).map(MonitoringReportContentService::vid).filter(Objects::nonNull).toList();
        return vids.stream().anyMatch(scope::contains) && vids.stream().noneMatch(excluded::contains);
    }

    private static String vid(Object item) {
        // Every membership and exclusion check compares the vids this produces.
        return InventoryTypeService.toVid(item);
    }

    /** The total (value2) of the discovery item's physical CPU (MHz) or memory (bytes) summary of the monitoring pass; 0 without one. */
    private double physicalTotal(String diVid, MonitoringMetricSummary.REPORT_TYPE type) {
        // Looks up the summary by its type and the discovery item vid.
        MonitoringMetricSummary summary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null, "type", type, "discoveryItemVid", diVid);
        // A missing summary or total gives 0, so the vCenter row shows 0 GHz or 0 GB.
        return summary == null || summary.getValue2() == null ? 0 : summary.getValue2();
    }
}
