/*
 * Exercises VMware monitoring below the console, calling the monitoring integration, alert
 * template services, collection operations and the report task directly, each test on its own
 * vCenter discovered from the fixed vSphere inventory. A monitoring save starts collection in the
 * background, so tests poll with deadlines for collected rows, summaries or queued tasks before
 * asserting. Alert tests save templates, run processAlertTemplates once and read AlertHistory rows
 * by template id. Report tests point the mail settings at a local SMTP receiver writing to a
 * temporary folder, run the tenant's report task by name, and read both the stored report rows and
 * the mails.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import static com.company.product.services.notification.EmailNotificationJobTest.startSmtpStandIn;
import static com.company.product.services.notification.EmailNotificationJobTest.waitForMail;
import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.runNow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.monitoring.alert.dto.AlertContainerDto;
import com.company.product.api.services.monitoring.alert.dto.AlertObjectDto;
import com.company.product.api.services.monitoring.alert.dto.AlertRuleDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertRulesOperationRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.call.VmwareAlertTemplateDataCollectionRequest;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertRule;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareAlertTemplateOperationService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.VmwareHostAlertRulesOperationService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.operation.collect.VmwareAlertTemplateHostDataCollectionOperation;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.hypervisors.vmware.monitoring.metric.core.operation.VmwareMonitoringDataCollectOperation;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportDatastoreCapacity;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportInfrastructureVCenter;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportProtectionHost;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.monitoring.alert.core.AlertTemplateService;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;
import com.company.product.services.monitoring.metric.core.call.MonitoringLineChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.metric.core.integration.MonitoringServiceIntegrationException;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Behind the licence check of the monitoring page: a VM and a datastore of a vCenter from the vSphere stand-in
 * are saved as monitored through the VMware monitoring integration (what a monitoring facade would call; the program
 * ships none); the periodic collection this starts stores their metrics
 * and the VM/datastore/host summaries, read back through the chart calls; the monitored host's CPU, memory and MHz
 * charts have its data. The host's metrics collected for an alert
 * template fire a host CPU rule; the VM's radial chart shows it available; a capacity summary asked of the usage
 * (donut) chart is refused. A monitoring report with a daily schedule (stored as is: no service saves one) is rendered and mailed by the
 * tenant's report task. An enabled host alert template whose CPU rule fires records an alert history row when the
 * alert rules are evaluated; one whose rule does not fire records none; the same for VM and datastore templates. A
 * report over a vCenter, run by the report task, stores and mails its content; one with an excluded VM leaves it out.
 * A later pass that backfills its minutes counts each datastore once in the capacity summary.
 */
class VmwareMonitoringJobTest {

    /**
     * Monitors web-01, a datastore and web-01's host, and waits for data. It then checks the line,
     * radial, donut and bar chart data, the donut's refusal of a capacity type, and a host CPU
     * rule on freshly collected host metrics.
     */
    @Test
    void monitoredVmAndDatastoreAreCollectedAndHostRuleFires() throws Exception {
        VmwareDiscoveryService discovery = ProgramInside.bean(VmwareDiscoveryService.class);
        // Created as a vCenter discovery item with the inventory's credentials; the refresh with
        // afterChange then stores its datacenter, hosts, VMs and datastores.
        VmwareDiscoveryItem di = ProgramInside.system(() -> discovery.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-mon").setHost("vc-mon.lab.local").setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        ProgramInside.system(() -> {
            discovery.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String[] vids = new String[3];
        String[] hostMor = new String[1];
        gr.read(() -> {
            // The datacenter is reached through the vCenter of this discovery item, so web-01 and
            // the datastore belong to this vCenter and not to another one with items of the same
            // names.
            Datacenter dc = gr.getSingleByAttribute(Datacenter.class, null, "virtualCenter", gr.getSingleByAttribute(VirtualCenter.class,
                    null, VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId())));
            VirtualMachine vm = gr.getSingleByAttribute(VirtualMachine.class, null, "datacenter", dc, "name", "web-01");
            // Any datastore of the datacenter will do, so the first one listed is taken.
            Datastore ds = gr.getMultipleByAttribute(Datastore.class, null, "datacenter", dc).get(0);
            EsxHost host = vm.getHost();
            vids[0] = InventoryTypeService.toVid(vm);
            vids[1] = InventoryTypeService.toVid(ds);
            vids[2] = InventoryTypeService.toVid(host);
            // The host's managed object id is kept for the alert data collection, which addresses
            // hosts by that id and maps it back to the vid.
            hostMor[0] = host.getMorId();
        });

        VmwareMonitoringServiceIntegration monitoring = ProgramInside.bean(VmwareMonitoringServiceIntegration.class);
        ProgramInside.system(() -> {
            // The host is the container; web-01 and the datastore are the objects, at positions 0
            // and 1.
            monitoring.save(new SaveMonitoringRequest()
                    .setContainers(new MonitoringContainerDto[]{new MonitoringContainerDto().setSourceVid(vids[2]).setPosition(0)})
                    .setObjects(new MonitoringObjectDto[]{new MonitoringObjectDto().setSourceVid(vids[0]).setPosition(0),
                            new MonitoringObjectDto().setSourceVid(vids[1]).setPosition(1)}));
            return null;
        });
        // A monitored object and a monitored container both count as monitoring items.
        assertTrue(monitoring.isMonitoringItem(vids[0]) && monitoring.isMonitoringItem(vids[2]));

        // Charts are asked for from one hour back to a minute ahead, so a sample stamped at
        // collection time falls inside the window.
        DateTime from = new DateTime().minusHours(1);
        MonitoringLineChartResponse cpu = null;
        // Polls every 300 ms for up to 30 s and stops at the first chart with values, since the
        // save only starts the collection.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            cpu = ProgramInside.system(() -> monitoring.getMonitoringLineChartDto(vids[0], from, new DateTime().plusMinutes(1),
                    MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE));
            if (cpu != null && !cpu.getValues().isEmpty()) {
                break;
            }
        }
        assertFalse(cpu.getValues().isEmpty(), "no VM CPU data collected");
        assertEquals(12.0, cpu.getValues().get(0)); // web-01 at cpuUsage 1200 (hundredths of a percent)
        // the monitoring page's radial chart of the VM (MonitoringFacade.getCollectedData): the powered-on VM is available
        assertTrue(ProgramInside.system(() -> monitoring.getCollectedMonitoringRadialBarChartDto(vids[0],
                MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE)).getAvailable());
        // the monitored host esxi-01 (stand-in: CPU at 15 % of 16 cores x 2600 MHz, memory at 35 %) has its charts' data
        for (var counter : Map.of(MonitoringCollectedData.COUNTER_TYPE.CPU_USAGE_AVERAGE, 15.0, MonitoringCollectedData.COUNTER_TYPE
                .MEMORY_USAGE_AVERAGE, 35.0, MonitoringCollectedData.COUNTER_TYPE.CPU_USAGEMHZ_AVERAGE, 6240.0).entrySet()) {
            var chart = ProgramInside.system(() -> monitoring.getCollectedMonitoringRadialBarChartDto(vids[2],
                    MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR, counter.getKey()));
            // Each chart must be available and equal its expected value; on failure the message
            // shows the counter and the value read.
            assertTrue(chart.getAvailable() && counter.getValue().equals(chart.getValue()), counter + " " + chart.getValue());
        }
        // These are lower bounds because the summary calls take no vCenter, so other monitored
        // items may add to them.
        assertTrue(ProgramInside.system(() -> monitoring.getInfraDonutChartData(MonitoringMetricSummary.REPORT_TYPE.HOST_USAGE.ordinal()))
                .getValue1() >= 1);
        // The host's 6240 MHz in use is the lower bound of the physical CPU bar.
        assertTrue(ProgramInside.system(() -> monitoring.getInfraHorizontalBarChartData(
                MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU.ordinal())).getValue() >= 6240);
        assertTrue(ProgramInside.system(() -> monitoring.getInfraHorizontalBarChartData(
                MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_MEMORY.ordinal())).getValue() > 0);
        // The datastore's disk usage chart uses the same window as the VM's; a single read is
        // enough because the VM data has already arrived.
        MonitoringLineChartResponse disk = ProgramInside.system(() -> monitoring.getMonitoringLineChartDto(vids[1], from,
                new DateTime().plusMinutes(1), MonitoringCollectedData.DATA_POINT_TYPE.ONE_HOUR,
                MonitoringCollectedData.COUNTER_TYPE.DISK_USAGE_AVERAGE));
        assertFalse(disk.getValues().isEmpty(), "no datastore data collected");
        assertTrue(ProgramInside.system(() -> monitoring.getInfraDonutChartData(MonitoringMetricSummary.REPORT_TYPE.VM_USAGE.ordinal()))
                .getValue1() >= 1);
        // Datastore capacity is read through the bar chart, which accepts it.
        assertTrue(ProgramInside.system(() -> monitoring.getInfraHorizontalBarChartData(
                MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY.ordinal())).getValue() > 0);
        // the donut chart takes the usage summaries only: a capacity type is refused
        assertThrows(MonitoringServiceIntegrationException.class, () -> ProgramInside.system(
                () -> monitoring.getInfraDonutChartData(MonitoringMetricSummary.REPORT_TYPE.PHYSICAL_CPU.ordinal())));

        // host metrics for an alert template, evaluated against a CPU rule (stand-in host at 15 %)
        List<AlertTemplateCollectedDataDto> hostData = ProgramInside.system(() -> ProgramInside.bean(
                VmwareAlertTemplateHostDataCollectionOperation.class).collect(new VmwareAlertTemplateDataCollectionRequest()
                .setSi(VmwareUtils.createServiceInstance(gr, di)).setMorIdList(List.of(hostMor[0]))
                .setMapMorIdVid(Map.of(hostMor[0], vids[2])).setStartDate(new DateTime())
                .setCounterTypes(List.of(VmwareMntConstants.METRIC.HOST_AVERAGE_CPU_USAGE, VmwareMntConstants.METRIC.HOST_STATE))));
        // The collected entry carries the host's vid, resolved through the id-to-vid map.
        assertEquals(vids[2], hostData.get(0).getSourceVid());
        VmwareHostAlertRulesOperationService rules = ProgramInside.bean(VmwareHostAlertRulesOperationService.class);
        // An unsaved rule, CPU above 10 percent, is evaluated directly against the collected data
        // mapping. At 15 % it passes; if it doesn't, the message prints the mapping.
        AlertRule above10 = new AlertRule().setCounterType(VmwareMntConstants.METRIC.HOST_AVERAGE_CPU_USAGE)
                .setCondition(AlertRule.CONDITION_TYPE.ABOVE).setConditionVal(10.0).setMetricUnit(AlertRule.METRIC_UNIT.PERCENT);
        assertTrue(rules.process(new VmwareAlertRulesOperationRequest().setRules(List.of(above10))
                .setDataMapping(hostData.get(0).getDataMapping())).getIsPassed(), hostData.get(0).getDataMapping().toString());
    }

    /**
     * Two host templates on the same host differ only in their threshold, so a single run of the
     * alert rules shows both outcomes.
     */
    @Test
    void enabledHostTemplateRecordsAlertHistoryWhenItsRuleFires() throws Exception {
        VmwareDiscoveryService discovery = ProgramInside.bean(VmwareDiscoveryService.class);
        VmwareDiscoveryItem di = ProgramInside.system(() -> discovery.create(new CreateVmwareDiscoveryItemRequest()
                .setName("vc-alert").setHost("vc-alert.lab.local").setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        ProgramInside.system(() -> {
            discovery.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String[] hostVid = new String[1];
        // The host is reached through web-01 in this vCenter's datacenter, chained from the
        // discovery item so the lookup stays within this vCenter.
        gr.read(() -> hostVid[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualMachine.class, null, "datacenter",
                gr.getSingleByAttribute(Datacenter.class, null, "virtualCenter", gr.getSingleByAttribute(VirtualCenter.class, null,
                        VirtualCenter.FIELD_DISCOVERYITEM, gr.get(VmwareDiscoveryItem.class, di.getId()))), "name", "web-01").getHost()));
        // the stand-in host runs at 15 % CPU: above 10 fires, above 90 does not
        String fires = "cpu-above-10-" + System.nanoTime(), quiet = "cpu-above-90-" + System.nanoTime();
        AlertTemplateService templates = ProgramInside.bean(AlertTemplateService.class);
        // Both templates are CRITICAL with mail off, have one CPU rule over five minutes, and have
        // the host as their only container at position 0.
        for (String name : List.of(fires, quiet)) {
            ProgramInside.system(() -> {
                templates.saveAlertTemplate(new SaveAlertTemplateRequest().setName(name).setType(AlertTemplate.ALERT_TYPE.HOST)
                        .setSeverity(AlertTemplate.SEVERITY_TYPE.CRITICAL).setIsSentMail(false)
                        .setRules(List.of(new AlertRuleDto().setCounterType("HOST_AVERAGE_CPU_USAGE").setCondition("ABOVE")
                                .setConditionVal(name.equals(fires) ? 10.0 : 90.0).setMetricUnit("PERCENT")
                                .setConditionTime(5).setConditionTimeUnit("MINUTE")))
                        .setContainers(new AlertContainerDto[]{new AlertContainerDto().setSourceVid(hostVid[0]).setPosition(0)}));
                return null;
            });
        }
        ProgramInside.system(() -> {
            // One evaluation of every saved template; history rows come from this run, not from
            // the saves.
            ProgramInside.bean(VmwareAlertTemplateOperationService.class).processAlertTemplates();
            return null;
        });
        List<List<AlertHistory>> histories = new ArrayList<>();
        // History rows per template id, listed in the order fires, then quiet.
        gr.read(() -> List.of(fires, quiet).forEach(name -> histories.add(gr.getMultipleByAttribute(AlertHistory.class, null,
                AlertHistory.FIELD_ALERT_ID, gr.getSingleByAttribute(AlertTemplate.class, null, "name", name).getId()))));
        // The firing template records exactly one row, for the host and not dismissed; the quiet
        // one records none.
        assertEquals(1, histories.get(0).size());
        assertEquals(hostVid[0], histories.get(0).get(0).getSourceVid());
        assertFalse(histories.get(0).get(0).getDismissed());
        assertTrue(histories.get(1).isEmpty());
    }

    /** A save the database refuses (an object without its position) leaves what was monitored before. */
    @Test
    void refusedSaveKeepsWhatWasMonitored() throws Exception {
        // A fresh vCenter, so the monitored items are only what this test saves.
        Map<String, String> vids = discoverVmsAndDatastores("vc-mon-refused");
        VmwareMonitoringServiceIntegration monitoring = ProgramInside.bean(VmwareMonitoringServiceIntegration.class);
        ProgramInside.system(() -> {
            // The first save monitors web-01 alone, with its position set.
            monitoring.save(new SaveMonitoringRequest().setObjects(new MonitoringObjectDto[]{new MonitoringObjectDto().setSourceVid(vids.get("web-01")).setPosition(0)}));
            return null;
        });
        // The second save leaves out the position, which the database refuses; the integration
        // surfaces this as MonitoringServiceIntegrationException.
        assertThrows(MonitoringServiceIntegrationException.class, () -> ProgramInside.system(() -> {
            monitoring.save(new SaveMonitoringRequest().setObjects(new MonitoringObjectDto[]{new MonitoringObjectDto().setSourceVid(vids.get("db-01"))}));
            return null;
        }));
        // web-01 still being monitored shows that the failed replacement did not leave the old set
        // removed.
        assertTrue(monitoring.isMonitoringItem(vids.get("web-01")));
    }

    /** A save replaces all the excluded items, also when there were more than the database deletes in one batch. */
    @Test
    void saveReplacesMoreThanABatchOfExcludedItems() throws Exception {
        VmwareMonitoringServiceIntegration monitoring = ProgramInside.bean(VmwareMonitoringServiceIntegration.class);
        // 1001 ids that name no inventory item; only their count matters here.
        String[] excluded = java.util.stream.IntStream.range(0, 1001).mapToObj(i -> "excluded-" + i).toArray(String[]::new);
        // The full list is saved first, then an empty one, after which no excluded row may remain.
        for (String[] excludedVids : List.of(excluded, new String[0])) {
            ProgramInside.system(() -> {
                monitoring.save(new SaveMonitoringRequest().setExcludedVid(excludedVids));
                return null;
            });
        }
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The count covers excluded rows across the whole database, not just the ones this test
        // wrote.
        gr.read(() -> assertEquals(0, gr.getInstanceCount(MonitoringExcludedVid.class)));
    }

    /** The VMs and datastores of a new vCenter from the vSphere stand-in, by name. */
    static Map<String, String> discoverVmsAndDatastores(String name) throws Exception {
        VmwareDiscoveryService discovery = ProgramInside.bean(VmwareDiscoveryService.class);
        // The vCenter's host is the given name plus a fixed domain, which is how the inventory's
        // vCenter is reached; each caller passes a name of its own.
        VmwareDiscoveryItem di = ProgramInside.system(() -> discovery.create(new CreateVmwareDiscoveryItemRequest()
                .setName(name).setHost(name + ".lab.local").setUsername("administrator@vsphere.local")
                .setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC)));
        ProgramInside.system(() -> {
            discovery.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Map<String, String> vids = new java.util.HashMap<>();
        gr.read(() -> {
            // VMs and datastores are kept only when their discovery item is this one, since every
            // discovered vCenter has items of the same names.
            gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId()))
                    .forEach(vm -> vids.put(vm.getName(), InventoryTypeService.toVid(vm)));
            gr.getAll(Datastore.class).stream().filter(ds -> di.getId().equals(ds.getDiscoveryItem().getId()))
                    .forEach(ds -> vids.put(ds.getName(), InventoryTypeService.toVid(ds)));
            // The vCenter's own vid goes under the given name, which is the key the console tests
            // use to reach its discovery item.
            vids.put(name, InventoryTypeService.toVid(gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM,
                    gr.get(VmwareDiscoveryItem.class, di.getId()))));
        });
        return vids;
    }

    @Test
    void enabledVmAndDatastoreTemplatesRecordAlertHistoryWhenTheirRulesFire() throws Exception {
        Map<String, String> vids = discoverVmsAndDatastores("vc-alert-vm-ds");
        // stand-in: web-01 at 12 % CPU, db-01 at 34 %; datastore1 50 % free, datastore2 75 % free
        Map<String, Object[]> templates = Map.of(
                "vm-cpu-above-20-" + System.nanoTime(), new Object[] {AlertTemplate.ALERT_TYPE.VM, "VM_AVERAGE_CPU_USAGE", "ABOVE", 20.0, "web-01", "db-01"},
                "vm-cpu-above-90-" + System.nanoTime(), new Object[] {AlertTemplate.ALERT_TYPE.VM, "VM_AVERAGE_CPU_USAGE", "ABOVE", 90.0, "web-01", "db-01"},
                "ds-free-below-60-" + System.nanoTime(), new Object[] {AlertTemplate.ALERT_TYPE.DATASTORE, "DS_FREE_SPACE", "LESS_THAN", 60.0, "datastore1", "datastore2"},
                "ds-free-below-10-" + System.nanoTime(), new Object[] {AlertTemplate.ALERT_TYPE.DATASTORE, "DS_FREE_SPACE", "LESS_THAN", 10.0, "datastore1", "datastore2"});
        AlertTemplateService service = ProgramInside.bean(AlertTemplateService.class);
        // Each template is saved on its own, with both items as objects at positions 0 and 1,
        // CRITICAL severity and mail off.
        for (var template : templates.entrySet()) {
            Object[] t = template.getValue();
            ProgramInside.system(() -> {
                service.saveAlertTemplate(new SaveAlertTemplateRequest().setName(template.getKey()).setType((AlertTemplate.ALERT_TYPE) t[0])
                        .setSeverity(AlertTemplate.SEVERITY_TYPE.CRITICAL).setIsSentMail(false)
                        .setRules(List.of(new AlertRuleDto().setCounterType((String) t[1]).setCondition((String) t[2])
                                .setConditionVal((Double) t[3]).setMetricUnit("PERCENT").setConditionTime(5).setConditionTimeUnit("MINUTE")))
                        .setObjects(new AlertObjectDto[] {new AlertObjectDto().setSourceVid(vids.get(t[4])).setPosition(0),
                                new AlertObjectDto().setSourceVid(vids.get(t[5])).setPosition(1)}));
                return null;
            });
        }
        ProgramInside.system(() -> {
            // One evaluation covers all four templates.
            ProgramInside.bean(VmwareAlertTemplateOperationService.class).processAlertTemplates();
            return null;
        });
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Map<String, List<String>> fired = new java.util.TreeMap<>();
        // The trailing -<nanoTime> is stripped so the keys match the fixed names in the assertion;
        // the TreeMap keeps them sorted.
        gr.read(() -> templates.keySet().forEach(name -> fired.put(name.replaceAll("-\\d+$", ""), gr.getMultipleByAttribute(AlertHistory.class,
                null, AlertHistory.FIELD_ALERT_ID, gr.getSingleByAttribute(AlertTemplate.class, null, "name", name).getId()).stream()
                .map(AlertHistory::getSourceName).toList())));
        // Traced: above 20 fires for db-01 at 34 but not for web-01 at 12. Below 60 % free fires
        // for datastore1 at 50 but not for datastore2 at 75. Thresholds of 90 and 10 fire for
        // neither.
        assertEquals(Map.of("vm-cpu-above-20", List.of("db-01"), "vm-cpu-above-90", List.of(), "ds-free-below-60", List.of("datastore1"),
                "ds-free-below-10", List.of()), fired);
    }

    /**
     * Monitors both datastores and waits for the capacity summary. It then makes the next pass
     * backfill missed minutes and checks that the summary's total stays the same.
     */
    @Test
    void datastoreCapacitySummaryCountsEachDatastoreOnceWhenMinutesAreBackfilled() throws Exception {
        Map<String, String> vids = discoverVmsAndDatastores("vc-ds-capacity");
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // readAndReturn takes an ExecuteAndReturnClosure whose generic execute returns the
        // vCenter's discovery item, hence the unchecked cast.
        VmwareDiscoveryItem di = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) ((VirtualCenter) InventoryUtils.get(gr, vids.get("vc-ds-capacity")))
                        .getDiscoveryItem();
            }
        });
        // Summaries are filed under the discovery item's vid.
        String diVid = InventoryTypeService.toVid(di);
        List<String> dsVids = List.of(vids.get("datastore1"), vids.get("datastore2"));
        VmwareMonitoringServiceIntegration monitoring = ProgramInside.bean(VmwareMonitoringServiceIntegration.class);
        ProgramInside.system(() -> {
            monitoring.save(new SaveMonitoringRequest().setObjects(new MonitoringObjectDto[]{new MonitoringObjectDto().setSourceVid(dsVids.get(0))
                    .setPosition(0), new MonitoringObjectDto().setSourceVid(dsVids.get(1)).setPosition(1)}));
            return null;
        });
        // the first pass (started by the save) writes one sample per datastore
        Long[] total = new Long[1];
        // Polls every 300 ms for up to 30 s until this vCenter's datastore capacity summary
        // exists, keeping its value2.
        for (long end = System.currentTimeMillis() + 30_000; total[0] == null && System.currentTimeMillis() < end; Thread.sleep(300)) {
            gr.read(() -> {
                MonitoringMetricSummary summary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                        "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid);
                total[0] = summary == null ? null : summary.getValue2();
            });
        }
        assertTrue(total[0] != null && total[0] > 0, "no datastore capacity summary");
        // ten minutes later the next pass backfills its five minutes per datastore
        gr.write(() -> dsVids.forEach(vid -> gr.getMultipleByAttribute(MonitoringCollectedData.class, null,
                MonitoringCollectedData.SOURCE_VID_FIELD, vid).forEach(data -> gr.save(data.setCollectedDate(data.getCollectedDate().minusMinutes(10))))));
        ProgramInside.system(() -> {
            // This pass runs directly in the test rather than being waited for.
            ProgramInside.bean(VmwareMonitoringDataCollectOperation.class).collect(di);
            return null;
        });
        gr.read(() -> {
            // Five rows of datastore1 fall within the last six minutes: the backfilled ones, since
            // the shifted rows are now about ten minutes old.
            assertEquals(5, gr.getMultipleByAttribute(MonitoringCollectedData.class, null, MonitoringCollectedData.SOURCE_VID_FIELD,
                    dsVids.get(0)).stream().filter(data -> data.getCollectedDate().isAfter(new DateTime().minusMinutes(6))).count());
            MonitoringMetricSummary summary = gr.getSingleByAttribute(MonitoringMetricSummary.class, null,
                    "type", MonitoringMetricSummary.REPORT_TYPE.DATASTORE_CAPACITY, "discoveryItemVid", diVid);
            assertEquals(total[0], summary.getValue2()); // the same two datastores, each counted once
        });
    }

    @Test
    void monitoringReportOverTheVCenterCarriesItsContent() throws Exception {
        Map<String, String> vids = discoverVmsAndDatastores("vc-report-49");
        // A backup job with web-01 as its source, targeting this repository, is what makes web-01
        // the protected VM in the report rows.
        BackupRepository repository = VmwareBehindLicenceRunTest.repository("mon-report-49-repo");
        ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName("mon-report-49-job")
                .setHvType("VMWARE").setSources(new String[] {vids.get("web-01")}).setTargetStorageVid(InventoryTypeService.toVid(repository))));
        // Mails are written into a new folder under the working directory; the returned port is
        // where the program is told to send them.
        Path folder = Files.createTempDirectory(Path.of("").toAbsolutePath(), "mail-49-content-");
        int port = startSmtpStandIn(folder);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        MonitoringReportService reports = ProgramInside.bean(MonitoringReportService.class);
        String all = "mon-report-all-" + System.nanoTime(), less = "mon-report-less-db-" + System.nanoTime();
        Long[] ids = new Long[2];
        String tid = ProgramInside.system(() -> {
            // The mail settings point at that local port, with no SSL and traditional SMTP
            // authentication.
            settings.setValues("system.email.host", "127.0.0.1", "system.email.port", String.valueOf(port), "system.email.from",
                    "product@example.com", "system.email.to", "admin@example.com", "system.email.user", "mailer", "system.email.pass",
                    "mail-secret", "system.email.ssl", "NONE", "system.email.auth.method", "SMTP_TRADITIONAL");
            // Two infrastructure reports over the vCenter, both mailed and scheduled daily: the
            // first excludes nothing and the second excludes db-01.
            for (int i = 0; i < 2; i++) {
                ids[i] = reports.save(new SaveMonitoringReportRequest().setName(i == 0 ? all : less).setType(MonitoringReport.REPORT_TYPE.INFRASTRUCTURE)
                        .setDateType(MonitoringReport.REPORT_DATE_TYPE.LAST_7_DAYS).setEmailAddress("ops-49@example.com").setIsSentMail(true)
                        .setContainers(new MonitoringReportContainerDto[] {new MonitoringReportContainerDto().setSourceVid(vids.get("vc-report-49"))
                                .setPosition(0)}).setExcludedVid(i == 0 ? new String[0] : new String[] {vids.get("db-01")})
                        .setSchedule(new MonitoringReportScheduleDto().setEnabled(true).setType("DAILY").setStartTime("00:00:00").setTimezone("UTC")))
                        .getId();
            }
            // The tenant identifier completes the name of that tenant's report task.
            return MultitenancyInfoService.getTenantIdentifier();
        });
        // runNow fails with an AssertionError while the task is not yet queued. The call is
        // retried every 500 ms, and once 60 s have passed the last error is rethrown.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
            try {
                runNow(Lang.get("monitoring.report.schedule.task") + " " + tid);
                break;
            } catch (AssertionError notQueuedYet) {
                if (System.currentTimeMillis() > end) {
                    throw notQueuedYet;
                }
            }
        }
        String[] mails = new String[2];
        for (int i = 0; i < 2; i++) { // the HTML part, quoted-printable soft line breaks joined
            // The subject carries the report's name, so each mail is matched to its own report;
            // =3D is also turned back into = so the text can be searched.
            mails[i] = waitForMail(folder, Lang.get("monitoring.report.mail.subject", i == 0 ? all : less)).replaceAll("=\\r?\\n", "")
                    .replace("=3D", "=");
        }
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        List<String> rows = new ArrayList<>();
        gr.read(() -> {
            for (Long id : ids) { // the stand-in's vCenter: one datacenter, one cluster, two hosts, three VMs, 2 + 1 TB of datastores
                rows.add(gr.getMultipleByAttribute(MonitoringReportInfrastructureVCenter.class, null, "reportId", id).stream().map(vc -> vc.getName()
                        + " dc=" + vc.getCountDataCenters() + " clusters=" + vc.getCountClusters() + " hosts=" + vc.getCountHosts() + " vms="
                        + vc.getCountVms() + " tb=" + vc.getCapacityTB()).toList()
                        + " " + gr.getMultipleByAttribute(MonitoringReportInfrastructureHost.class, null, "reportId", id).stream().map(h -> h.getName()
                        + " cores=" + h.getCpuCores() + " vms=" + h.getCountVms()).sorted().toList()
                        + " " + gr.getMultipleByAttribute(MonitoringReportDatastoreCapacity.class, null, "reportId", id).stream().map(ds -> ds.getName()
                        + " " + (ds.getCapacity() >> 30) + "/" + (ds.getFreeSpace() >> 30) + "GB vms=" + ds.getCountVms()).sorted().toList()
                        + " " + gr.getMultipleByAttribute(MonitoringReportProtectionHost.class, null, "reportId", id).stream().map(p -> p.getVmName()
                        + (p.getLicensed() ? " protected" : " unprotected")).sorted().toList());
            }
        });
        // Excluding db-01 lowers the vCenter's VMs to 2, the second host's to 0 and datastore1's
        // to 1, and drops db-01 from the protection rows; the 3 TB capacity stays.
        assertEquals(List.of("[vc-report-49.lab.local dc=1 clusters=1 hosts=2 vms=3 tb=3] [esxi-01.lab.local cores=16 vms=2, esxi-02.lab.local cores=16 vms=1]"
                + " [datastore1 2048/1024GB vms=2, datastore2 1024/768GB vms=1] [app-01 unprotected, db-01 unprotected, web-01 protected]",
                "[vc-report-49.lab.local dc=1 clusters=1 hosts=2 vms=2 tb=3] [esxi-01.lab.local cores=16 vms=2, esxi-02.lab.local cores=16 vms=0]"
                + " [datastore1 2048/1024GB vms=1, datastore2 1024/768GB vms=1] [app-01 unprotected, web-01 protected]"), rows);
        // Each text must appear in both mails; the message prints the first mail when one is
        // missing.
        for (String text : List.of("esxi-02.lab.local", "datastore2", "1024.0", "web-01", "protected", "unprotected", "PROTECTED_VMS")) {
            assertTrue(mails[0].contains(text) && mails[1].contains(text), text + "\n" + mails[0]);
        }
        // db-01 appears only in the report that does not exclude it.
        assertTrue(mails[0].contains("db-01") && !mails[1].contains("db-01"), mails[1]);
    }

    /**
     * Writes a report and its daily schedule straight through the resolver, runs the tenant's
     * report task, and checks that the mail arrives.
     */
    @Test
    void scheduledMonitoringReportIsMailed() throws Exception {
        Path folder = Files.createTempDirectory(Path.of("").toAbsolutePath(), "mail-49-");
        int port = startSmtpStandIn(folder);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        String name = "mon-report-49-" + System.nanoTime();
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String tid = ProgramInside.system(() -> {
            settings.setValues("system.email.host", "127.0.0.1", "system.email.port", String.valueOf(port), "system.email.from",
                    "product@example.com", "system.email.to", "admin@example.com", "system.email.user", "mailer", "system.email.pass",
                    "mail-secret", "system.email.ssl", "NONE", "system.email.auth.method", "SMTP_TRADITIONAL");
            // The report and its schedule are stored in one write; the schedule refers to the
            // report by id, so the report is saved first.
            gr.write(() -> {
                MonitoringReport report = gr.save(new MonitoringReport().setName(name).setType(MonitoringReport.REPORT_TYPE.INFRASTRUCTURE)
                        .setDateType(MonitoringReport.REPORT_DATE_TYPE.LAST_7_DAYS).setEmailAddress("ops-49@example.com")
                        .setIsSentMail(true).setAdded(new DateTime()));
                gr.save(new MonitoringReportScheduleProperties().setEnabled(true).setType(ScheduleConstants.ScheduleType.DAILY)
                        .setStartTime(Time.valueOf("00:00:00")).setTimezone("UTC").setReportId(report.getId()));
            });
            return MultitenancyInfoService.getTenantIdentifier();
        });
        // the tenant's tasks are queued once the tenant is up, which may follow the program's start
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(500)) {
            try {
                runNow(Lang.get("monitoring.report.schedule.task") + " " + tid);
                break;
            } catch (AssertionError notQueuedYet) {
                if (System.currentTimeMillis() > end) {
                    throw notQueuedYet;
                }
            }
        }
        // The mail is found by a subject holding the report name and must mention the recipient
        // address and the report type.
        String mail = waitForMail(folder, Lang.get("monitoring.report.mail.subject", name));
        assertTrue(mail.contains("ops-49@example.com") && mail.contains("INFRASTRUCTURE"), mail);
    }
}
