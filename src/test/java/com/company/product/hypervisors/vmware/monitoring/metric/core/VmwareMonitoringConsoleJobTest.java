/*
 * Tests the monitoring calls the console makes, each against a vCenter newly discovered from a
 * fixed vSphere inventory of two hosts, three VMs and two datastores. discover returns a vid per
 * item name, plus the hosts' vids and the discovery item's vid. monitor saves which items are
 * monitored. collect waits for the program's own collection to settle, runs one more pass and
 * reads that vCenter's summaries. Each test gives its vCenter its own name and adds a nanoTime
 * suffix to its templates and reports, since every discovered vCenter has items of the same names.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import static com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringJobTest.discoverVmsAndDatastores;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateOperationService;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringObject;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCollectOperation;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.allocation.LicensedUnitsManagementService;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.facade.AlertTemplateFacade;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.MonitoringServiceException;
import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.facade.MonitoringFacade;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.util.task.TaskExecutorService;
import com.vmware.vim25.mo.VsphereInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The console calls behind the licence check of the monitoring page, on the vSphere stand-in's vCenter (two hosts,
 * three VMs, two datastores): the summaries follow what is monitored and show an unreachable vCenter inaccessible; a
 * VM alert template on a host watches its VMs; a datastore template's datastores are listed as nodes; the alert
 * history is listed and an entry dismissed; the
 * infrastructure charts add the vCenter's hosts, VMs and datastores; reports are grouped, moved, renamed and a taken
 * name refused; the monitored hosts and VMs count in the licence use and VMs beyond a limit stop being monitored.
 */
class VmwareMonitoringConsoleJobTest {

    /** The stand-in vCenter's items by name (its hosts too), and under "di" its discovery item's vid. */
    private static Map<String, String> discover(String name) throws Exception {
        // Starts from the VMs, datastores and vCenter vid that the shared discovery helper
        // returns; the vCenter's vid sits under its own name, which the next line uses to reach
        // the discovery item.
        Map<String, String> vids = discoverVmsAndDatastores(name);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        gr.read(() -> {
            // The discovery item's vid is what collection task names end with and what summaries
            // are filed under, so collect needs it; it is stored under "di" next to the item
            // names.
            VmwareDiscoveryItem di = ((VirtualCenter) InventoryUtils.get(gr, vids.get(name))).getDiscoveryItem();
            vids.put("di", InventoryTypeService.toVid(di));
            // Hosts are kept only when their discovery item is this one, because every vCenter
            // discovered from the inventory has hosts of the same names; without the filter
            // another vCenter's host could take the key.
            gr.getAll(EsxHost.class).stream().filter(h -> di.getId().equals(h.getDiscoveryItem().getId()))
                    .forEach(h -> vids.put(h.getName(), InventoryTypeService.toVid(h)));
        });
        return vids;
    }

    /** Saves what is monitored: the hosts as containers, the other items as objects. */
    private static void monitor(List<String> hosts, List<String> objects) throws Exception {
        List<MonitoringObjectDto> dtos = new ArrayList<>();
        // Positions follow insertion order: dtos.size() is read before each add, so three objects
        // get 0, 1 and 2, while every container below is saved at position 0.
        objects.forEach(vid -> dtos.add(new MonitoringObjectDto().setSourceVid(vid).setPosition(dtos.size())));
        ProgramInside.system(() -> {
            // Each save replaces the monitored set, so a later call with no hosts drops the hosts
            // monitored before; the summaries test depends on that.
            ProgramInside.bean(VmwareMonitoringServiceIntegration.class).save(new SaveMonitoringRequest()
                    .setContainers(hosts.stream().map(vid -> new MonitoringContainerDto().setSourceVid(vid).setPosition(0))
                            .toArray(MonitoringContainerDto[]::new)).setObjects(dtos.toArray(MonitoringObjectDto[]::new)));
            return null;
        });
    }

    /**
     * One collection pass of the vCenter, then its summaries' values by type. The pass waits for the first one the
     * program starts itself when the vCenter becomes monitored: two at once would each add the summaries.
     */
    private static Map<MonitoringMetricSummary.REPORT_TYPE, List<Long>> collect(Map<String, String> vids) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // A one-slot array, so the lambda passed to gr.read can write the count back.
        int[] collected = {0};
        // The loop polls every 100 ms for up to 60 s. It keeps going while nothing has been
        // collected for any vid in the map, or while a running task's name ends with the discovery
        // item's vid. It stops only when data exists and no such task is running, so the extra
        // pass below does not overlap the program's own.
        for (long until = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < until && (collected[0] == 0 || ProgramInside
                .bean(TaskExecutorService.class).collectSupportData().getRunningTasks().stream().anyMatch(task -> task.endsWith(vids.get("di"))));) {
            Thread.sleep(100);
            // Sums the collected rows over every vid in the map, so data for any VM, datastore or
            // host stops the wait.
            gr.read(() -> collected[0] = vids.values().stream().mapToInt(vid -> gr.getInstanceCount(MonitoringCollectedData.class, null,
                    MonitoringCollectedData.SOURCE_VID_FIELD, vid)).sum());
        }
        // A pass against a vCenter that refuses the login may end in an exception. The exception
        // is ignored so that the summaries the pass left behind can still be read and checked.
        try {
            ProgramInside.system(() -> {
                ProgramInside.bean(VmwareMonitoringDataCollectOperation.class).collect(InventoryUtils.get(gr, vids.get("di")));
                return null;
            });
        } catch (Exception unreachable) {
            // summaries read below
        }
        // A TreeMap keyed by the enum orders the types by ordinal, so the key list compared in the
        // summaries test comes out in a fixed order.
        Map<MonitoringMetricSummary.REPORT_TYPE, List<Long>> summaries = new java.util.TreeMap<>();
        // Only summaries filed under this vCenter's discovery item are read, each reduced to its
        // value, value1 and value2 in that order.
        gr.read(() -> gr.getMultipleByAttribute(MonitoringMetricSummary.class, null, "discoveryItemVid", vids.get("di")).forEach(s -> summaries
                .put(s.getType(), List.of(s.getValue(), s.getValue1(), s.getValue2()))));
        return summaries;
    }

    /**
     * Collects three times: with both hosts and web-01 monitored, then with the vCenter's password
     * changed in the inventory so the login fails, then with the hosts dropped.
     */
    @Test
    void summariesDropWithTheHostsAndShowAnUnreachableVCenterInaccessible() throws Exception {
        Map<String, String> vids = discover("vc-mon-sum-68");
        monitor(List.of(vids.get("esxi-01.lab.local"), vids.get("esxi-02.lab.local")), List.of(vids.get("web-01")));
        // host usage: none inaccessible, 2 available, 2 in all
        assertEquals(List.of(0L, 2L, 2L), collect(vids).get(MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE));
        // This map holds the inventory's accounts for this vCenter. Changing the password there
        // makes the credentials the program stored at discovery fail.
        Map<String, String> accounts = VsphereInventory.host("vc-mon-sum-68.lab.local").accounts;
        accounts.put("administrator@vsphere.local", "changed");
        Map<MonitoringMetricSummary.REPORT_TYPE, List<Long>> unreachable = collect(vids);
        // The password is restored before the assertions, so a failing check does not leave the
        // vCenter unreachable for the last step.
        accounts.put("administrator@vsphere.local", "secret");
        // When unreachable, both hosts move from available to inaccessible, so [0, 2, 2] becomes
        // [2, 0, 2], and the physical CPU summary drops to zeros.
        assertEquals(List.of(2L, 0L, 2L), unreachable.get(MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE));
        assertEquals(List.of(0L, 0L, 0L), unreachable.get(MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU));

        // With no containers and only web-01 left, the next pass leaves just the VM usage summary
        // for this vCenter.
        monitor(List.of(), List.of(vids.get("web-01")));
        assertEquals(List.of(MonitoringMetricSummary.REPORT_TYPE.VM_USAGE), List.copyOf(collect(vids).keySet()));
    }

    /** Saves an enabled VM template with a CPU-above rule watching the containers and runs the alert rules. */
    private static String fireVmTemplate(String name, double above, String... containers) throws Exception {
        // Saving and evaluating run in one system call, so the template is processed right after
        // it is stored. The rule is VM average CPU above the given percent for five minutes, at
        // CAUTION severity with mail off, and each vid is a container at position 0.
        ProgramInside.system(() -> {
            ProgramInside.bean(AlertTemplateService.class).saveAlertTemplate(new SaveAlertTemplateRequest().setName(name)
                    .setType(AlertTemplate.ALERT_TYPE.VM).setSeverity(AlertTemplate.SEVERITY_TYPE.CAUTION).setIsSentMail(false)
                    .setRules(List.of(new AlertRuleDto().setCounterType("VM_AVERAGE_CPU_USAGE").setCondition("ABOVE").setConditionVal(above)
                            .setMetricUnit("PERCENT").setConditionTime(5).setConditionTimeUnit("MINUTE")))
                    .setContainers(java.util.Arrays.stream(containers).map(vid -> new AlertContainerDto().setSourceVid(vid).setPosition(0))
                            .toArray(AlertContainerDto[]::new)));
            ProgramInside.bean(VmwareAlertTemplateOperationService.class).processAlertTemplates();
            return null;
        });
        // Callers look up the template and its history by this name.
        return name;
    }

    @Test
    void vmTemplateOnAHostFiresForThatHostsVms() throws Exception {
        Map<String, String> vids = discover("vc-alert-host-68");
        // esxi-01 runs web-01 (12 % CPU) and app-01 (the stand-in's 15 %); esxi-02 runs db-01 (34 %)
        String name = fireVmTemplate("vm-cpu-above-10-on-esxi-01-" + System.nanoTime(), 10.0, vids.get("esxi-01.lab.local"));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        List<String> fired = new ArrayList<>();
        // History rows are matched by the template's id, found through its unique name, and
        // reduced to source names.
        gr.read(() -> gr.getMultipleByAttribute(AlertHistory.class, null, AlertHistory.FIELD_ALERT_ID, gr.getSingleByAttribute(AlertTemplate.class,
                null, "name", name).getId()).forEach(h -> fired.add(h.getSourceName())));
        // The names are sorted because the order of the history rows is not fixed.
        assertEquals(List.of("app-01", "web-01"), fired.stream().sorted().toList());
    }

    @Test
    void alertHistoryListsWhatFiredAndADismissedEntryGoes() throws Exception {
        Map<String, String> vids = discover("vc-alert-history-68");
        // With a threshold of 20 on the second host, its only VM, db-01 at 34 %, fires once.
        String name = fireVmTemplate("vm-cpu-above-20-" + System.nanoTime(), 20.0, vids.get("esxi-02.lab.local"));
        AlertTemplateFacade facade = ProgramInside.bean(AlertTemplateFacade.class);
        // One VMware request with the total count on serves both listings.
        AlertTemplatesRequestDto request = new AlertTemplatesRequestDto().setHvType(ApiConstants.HvType.VMWARE).setLoadTotalCount(true);
        // The listing is filtered to this template's name because it holds every VMware alert
        // history of the program.
        List<AlertHistoryDto> listed = ProgramInside.system(() -> facade.listAlertHistories(request)).getItems().stream()
                .filter(h -> h.getName().equals(name)).toList();
        assertEquals(List.of("db-01 " + vids.get("db-01") + " CAUTION"), listed.stream().map(h -> h.getSourceName() + " "
                + h.getSourceVid() + " " + h.getSeverity()).toList());
        ProgramInside.system(() -> {
            // Dismisses the listed entry by its id; the listing afterwards no longer shows any
            // entry of this template.
            facade.dismissAlertHistories(new Long[] {listed.get(0).getId()}, ApiConstants.HvType.VMWARE);
            return null;
        });
        assertTrue(ProgramInside.system(() -> facade.listAlertHistories(request)).getItems().stream().noneMatch(h -> h.getName().equals(name)));
    }

    @Test
    void datastoreTemplateSavedThroughTheConsoleListsItsDatastoresAsNodes() throws Exception {
        Map<String, String> vids = discover("vc-alert-ds-nodes-130");
        AlertTemplateFacade facade = ProgramInside.bean(AlertTemplateFacade.class);
        String name = "ds-free-below-60-" + System.nanoTime();
        // Saved through the console facade with a DTO rather than through the service request,
        // with both datastores as objects at positions 0 and 1.
        ProgramInside.system(() -> {
            facade.saveAlertTemplate(new AlertTemplateDto().setName(name).setType(AlertTemplateDto.TYPE.DATASTORE)
                    .setSeverity(AlertTemplateDto.SEVERITY.CRITICAL).setHvType(ApiConstants.HvType.VMWARE)
                    .setRules(List.of(new AlertRuleDto().setCounterType("DS_FREE_SPACE").setCondition("LESS_THAN").setConditionVal(60.0)
                            .setMetricUnit("PERCENT").setConditionTime(5).setConditionTimeUnit("MINUTE")))
                    .setObjects(new AlertObjectDto[] {new AlertObjectDto().setSourceVid(vids.get("datastore1")).setPosition(0),
                            new AlertObjectDto().setSourceVid(vids.get("datastore2")).setPosition(1)}));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        AlertTemplate[] saved = {null};
        // Polls every 300 ms for up to 30 s until a template of that name can be read; its id is
        // what the facade lookup takes.
        for (long end = System.currentTimeMillis() + 30_000; saved[0] == null && System.currentTimeMillis() < end; Thread.sleep(300)) {
            gr.read(() -> saved[0] = gr.getSingleByAttribute(AlertTemplate.class, null, "name", name));
        }
        // The template's objects come back as vids, copied into a mutable list so the next line
        // can add more.
        List<String> objects = new ArrayList<>(java.util.Arrays.stream(ProgramInside.system(() -> facade.getAlertTemplate(
                String.valueOf(saved[0].getId()), ApiConstants.HvType.VMWARE)).getObjects()).map(AlertObjectDto::getSourceVid).toList());
        // A host and a VM are added to the node request, so the check also covers vids that are
        // not datastores being named.
        objects.addAll(List.of(vids.get("esxi-01.lab.local"), vids.get("web-01")));
        assertEquals(List.of("datastore1", "datastore2", "esxi-01.lab.local", "web-01"), ProgramInside.system(() -> facade
                .getAlertTemplateNodes(true, objects.toArray(String[]::new))).getItems().stream().map(InventoryNode::getName).sorted().toList());
    }

    @Test
    void infrastructureChartsAddTheVCentersHostsVmsAndDatastores() throws Exception {
        Map<String, String> vids = discover("vc-charts-68");
        MonitoringFacade facade = ProgramInside.bean(MonitoringFacade.class);
        // The charts take no vCenter, so the test reads them once before monitoring and checks
        // only how much they grow.
        List<Long> before = charts(facade);
        // Both hosts, all three VMs and both datastores are monitored.
        monitor(List.of(vids.get("esxi-01.lab.local"), vids.get("esxi-02.lab.local")), List.of(vids.get("web-01"), vids.get("db-01"),
                vids.get("app-01"), vids.get("datastore1"), vids.get("datastore2")));
        // Only the waiting matters here; the summaries collect returns are not used.
        collect(vids);
        List<Long> after = charts(facade);
        List<Long> added = new ArrayList<>();
        // Element-wise difference; both lists have eleven values, in the order charts builds them.
        for (int i = 0; i < after.size(); i++) {
            added.add(after.get(i) - before.get(i));
        }
        // hosts: 0 inaccessible, 2 available of 2; VMs: 0 inaccessible, 2 on, 1 off; datastores: 0 inaccessible, 2 available
        // of 2; CPU: 15 % of 16 x 2600 MHz and 22.5 % of the same used
        assertEquals(List.of(0L, 2L, 2L, 0L, 2L, 1L, 0L, 2L, 2L, 6240L + 9360L, 2L * 41600 - 15600), added);
    }

    /**
     * Reads three values from each of the host, VM and datastore donuts, then two from the
     * physical CPU bar, giving eleven values. The facade takes the summary type as its ordinal.
     */
    private static List<Long> charts(MonitoringFacade facade) throws Exception {
        List<Long> values = new ArrayList<>();
        for (MonitoringMetricSummary.REPORT_TYPE type : List.of(MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE,
                MonitoringMetricSummary.REPORT_TYPE.VM_USAGE, MonitoringMetricSummary.REPORT_TYPE.DATASTORE_USAGE)) {
            var donut = ProgramInside.system(() -> facade.getInfraDonutChartData(type.ordinal()));
            values.addAll(List.of(donut.getValue(), donut.getValue1(), donut.getValue2()));
        }
        var cpu = ProgramInside.system(() -> facade.getInfraHorizontalBarChartData(MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU.ordinal()));
        values.addAll(List.of(cpu.getValue(), cpu.getValue1()));
        return values;
    }

    @Test
    void reportsAreGroupedMovedRenamedAndATakenNameIsRefused() throws Exception {
        // grouping, moving and renaming stop at the licence check through the console: the report service does them here
        MonitoringReportService service = ProgramInside.bean(MonitoringReportService.class);
        MonitoringFacade facade = ProgramInside.bean(MonitoringFacade.class);
        // A host vid built from the ESX type and a fixed id rather than from a discovered host;
        // the reports only store it, and isExistedMonitoringReport is asked about it.
        String host = InventoryTypeService.toVid(com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE.VMWARE_ESX, 968L);
        // nanoTime suffixes keep the names unique, so the only rename conflict below is with this
        // test's own first report.
        String[] names = {"mon-report-a-68-" + System.nanoTime(), "mon-report-b-68-" + System.nanoTime()};
        List<String> reports = new ArrayList<>();
        for (String name : names) {
            // Two host reports over the same host for the last seven days; their ids, as strings,
            // serve as vids for the move, rename and lookup calls.
            reports.add(String.valueOf(ProgramInside.system(() -> service.save(new SaveMonitoringReportRequest().setName(name)
                    .setType(MonitoringReport.REPORT_TYPE.HOST).setDateType(MonitoringReport.REPORT_DATE_TYPE.LAST_7_DAYS)
                    .setContainers(new MonitoringReportContainerDto[] {new MonitoringReportContainerDto().setSourceVid(host).setPosition(0)})))
                    .getId()));
        }
        String group = String.valueOf(ProgramInside.system(() -> service.saveGroup(new SaveMonitoringReportGroupRequest().setName("group-68"))
                .getId()));
        String renamed = names[0] + "-renamed";
        ProgramInside.system(() -> {
            // The move and the rename both apply to the first report, in one system call.
            service.moveToGroup(new MonitoringReportMoveToGroupRequest().setVid(reports.get(0)).setGroupVid(group));
            service.rename(new MonitoringReportRenameRequest().setVid(reports.get(0)).setName(renamed));
            return null;
        });
        MonitoringReportDto listed = report(facade, reports.get(0));
        // Name and group id are compared as one string, so a mismatch shows both.
        assertEquals(renamed + " " + group, listed.getName() + " " + listed.getGroupId());
        // Renaming the second report to the name the first one now holds is refused with
        // MonitoringServiceException.
        assertThrows(MonitoringServiceException.class, () -> ProgramInside.system(() -> {
            service.rename(new MonitoringReportRenameRequest().setVid(reports.get(1)).setName(renamed));
            return null;
        }));
        // The refused rename leaves the second report's name unchanged.
        assertEquals(names[1], report(facade, reports.get(1)).getName());
        // True here because both reports have the host as their container.
        assertTrue(ProgramInside.system(() -> facade.isExistedMonitoringReport(new String[] {host})));

        ProgramInside.system(() -> {
            // Deleting a group with false keeps its report, which is left with no group.
            facade.deleteMonitoringReportGroup(group, false);
            return null;
        });
        assertNull(report(facade, reports.get(0)).getGroupId());
        ProgramInside.system(() -> {
            Long second = service.saveGroup(new SaveMonitoringReportGroupRequest().setName("group-68-b")).getId();
            service.moveToGroup(new MonitoringReportMoveToGroupRequest().setVid(reports.get(1)).setGroupVid(String.valueOf(second)));
            // Deleting with true also removes the report moved into that group. After the first
            // report is removed as well, no report remains on the host.
            facade.deleteMonitoringReportGroup(String.valueOf(second), true);
            facade.removeMonitoringReports(new String[] {reports.get(0)});
            return null;
        });
        assertFalse(ProgramInside.system(() -> facade.isExistedMonitoringReport(new String[] {host})));
    }

    private static MonitoringReportDto report(MonitoringFacade facade, String vid) throws Exception {
        // Returns the first listed report whose vid matches, or null if the listing has none.
        return ProgramInside.system(() -> facade.getMonitoringReports()).getItems().stream().filter(r -> r.getVid().equals(vid)).findFirst()
                .orElse(null);
    }

    /**
     * Monitors both hosts and the three VMs of a new vCenter and checks the licence counts. It
     * then twice asks which VMs exceed a VM limit and applies the answer, recording which objects
     * end up unmonitored.
     */
    @Test
    void monitoringCountsInTheLicenceUseAndVmsBeyondALimitStopBeingMonitored() throws Exception {
        Map<String, String> vids = discover("vc-licence-68");
        monitor(List.of(vids.get("esxi-01.lab.local"), vids.get("esxi-02.lab.local")), List.of(vids.get("web-01"), vids.get("db-01"),
                vids.get("app-01")));
        MonitoringService monitoring = ProgramInside.bean(MonitoringService.class);
        LicensedUnitsManagementService units = ProgramInside.bean(LicensedUnitsManagementService.class);
        // the stand-in's three VMs and two hosts of two sockets each (the same in every vCenter discovered from it)
        assertEquals(List.of(3, 4), ProgramInside.system(() -> {
            // The licence check runs first in the same call, before the used VM and socket counts
            // are read.
            monitoring.checkMonitoringLicense();
            return List.of(units.getUsedVmCountForMonitoring(null), units.getUsedSocketCountForMonitoring(null, null));
        }));

        VmwareMonitoringServiceIntegration integration = ProgramInside.bean(VmwareMonitoringServiceIntegration.class);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        List<String> unmonitored = new ArrayList<>();
        // The limit is vms.size() + allowed. With three licensed VMs that is 2 on the first round
        // and 3 on the second.
        for (Integer allowed : new Integer[] {-1, 0}) { // one VM less than monitored, then all of them
            ProgramInside.system(() -> {
                // Keeps the licensed vids whose type part is the VM type, dropping the hosts.
                List<String> vms = integration.getLicensedItemVids().stream().filter(vid -> InventoryTypeService.fromVid(vid).getOne()
                        .equals(com.company.product.hypervisors.vmware.constants.VmwareConstants.TYPE.VM.getValue())).toList();
                // The usage check's answer for this tenant decides which monitored VMs are
                // switched off or back on.
                integration.processExceedMonitoringItem(com.company.product.services.multitenancy.core.MultitenancyInfoService.getTenantIdentifier(),
                        monitoring.checkLimitedMonitoringItemUsage(new CheckLimitedMonitoringItemUsageRequest().setVmVids(vms)
                                .setVmLimit(vms.size() + allowed).setLimitMode(LicensingConstants.LIMIT_MODE.VM)));
                return null;
            });
            // Records, as a list string, the names of every object now not monitored, resolved
            // from their vids.
            gr.read(() -> unmonitored.add(String.valueOf(gr.getMultipleByAttribute(MonitoringObject.class, null, "isMonitored", false).stream()
                    .map(o -> ((com.company.product.services.core.model.Identifiable) InventoryUtils.get(gr, o.getSourceVid())).getName()).toList())));
        }
        // the last VM by name is turned off, and back on within the limit
        assertEquals(List.of("[web-01]", "[]"), unmonitored);
    }
}
