/*
 * These tests check monitoring two ways. Remote console calls on the shared program show the
 * unlicensed view and its refused saves. The report service is also called in-process as system,
 * with its listing and removal checked through MonitoringFacade. Host and VM vids are built from
 * fixed inventory ids, and the report name carries System.nanoTime so it can be found among
 * reports from other runs.
 */
package com.company.product.services.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportContainerDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportObjectDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportScheduleDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.monitoring.metric.facade.MonitoringFacade;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Monitoring through its console actions: without a licence the monitored items, their summary and the reports are
 * shown (none), while saving what is monitored, a report or a report group stops at the licence check. Behind the
 * check, a report saved by the report service with a container, an object in it and a daily schedule is listed by the
 * action with them, and removed by the action with its schedule and items.
 */
class MonitoringConsoleTest {

    @Test
    void monitoringIsShownAndItsChangesStopAtTheLicenceCheck() throws Exception {
        RunningProgram p = RunningProgram.shared();
        // Even with nothing monitored, the answer names the VMWARE hypervisor type.
        assertTrue(p.rpc("MonitoringManagement", "getMonitoring").contains("\"hvType\":\"VMWARE\""));
        assertTrue(p.rpc("MonitoringManagement", "getMonitoringSummary").contains("\"countVms\":0"));
        assertTrue(p.rpc("MonitoringManagement", "getMonitoringReports").contains("\"result\":{\"items\":[],\"total\":0}"));
        // Three JSON array arguments; only the middle one holds an object. The refusal shows as an
        // error whose "where" is AccessDeniedException.
        assertTrue(p.rpc("MonitoringManagement", "saveMonitoring", "[]", "[{\"sourceVid\":\"x\",\"position\":0}]", "[]")
                .contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("MonitoringManagement", "saveMonitoringReport", "{\"name\":\"r26\",\"type\":\"HOST\",\"dateType\":\"LAST_7_DAYS\"}")
                .contains("\"where\":\"AccessDeniedException\""));
        // A group save with a null id and the name "g" is refused the same way.
        assertTrue(p.rpc("MonitoringManagement", "saveMonitoringReportGroup", "null", "\"g\"").contains("\"where\":\"AccessDeniedException\""));
        // Listing again shows that the refused saves stored nothing.
        assertTrue(p.rpc("MonitoringManagement", "getMonitoringReports").contains("\"result\":{\"items\":[],\"total\":0}"));
    }

    @Test
    void reportIsSavedWithItsItemsAndScheduleListedAndRemovedWithThem() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        MonitoringFacade facade = ProgramInside.bean(MonitoringFacade.class);
        String name = "mon-report-26-" + System.nanoTime();
        // Host and VM share the number 926 and differ only by type constant, giving two distinct
        // vids without any real inventory.
        String host = InventoryTypeService.toVid(VmwareConstants.TYPE.VMWARE_ESX, 926L);
        String vm = InventoryTypeService.toVid(VmwareConstants.TYPE.VM, 926L);
        // Saving through the service rather than the console action goes past the licence check
        // that stops the console's save.
        MonitoringReport saved = ProgramInside.system(() -> ProgramInside.bean(MonitoringReportService.class).save(new SaveMonitoringReportRequest()
                .setName(name).setType(MonitoringReport.REPORT_TYPE.HOST).setDateType(MonitoringReport.REPORT_DATE_TYPE.LAST_30_DAYS)
                .setContainers(new MonitoringReportContainerDto[] {new MonitoringReportContainerDto().setSourceVid(host).setPosition(0)})
                .setObjects(new MonitoringReportObjectDto[] {new MonitoringReportObjectDto().setSourceVid(vm).setParentContainerSourceVid(host).setPosition(0)})
                .setSchedule(new MonitoringReportScheduleDto().setEnabled(true).setType("DAILY").setStartTime("06:30:00").setTimezone("UTC"))));
        // The listing holds every report, so this one is picked by its unique name.
        MonitoringReportDto listed = ProgramInside.system(() -> facade.getMonitoringReports()).getItems().stream()
                .filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
        // The five values are compared as one list, so a mismatch shows them all. The report's vid
        // is its database id as a string, the object is shown as "vm in host" and the schedule as
        // "DAILY 06:30:00 UTC".
        assertEquals(List.of(String.valueOf(saved.getId()), "HOST", host, vm + " in " + host, "DAILY 06:30:00 UTC"),
                List.of(listed.getVid(), listed.getType(), listed.getContainers()[0].getSourceVid(),
                        listed.getObjects()[0].getSourceVid() + " in " + listed.getObjects()[0].getParentContainerSourceVid(),
                        listed.getSchedule().getType() + " " + listed.getSchedule().getStartTime() + " " + listed.getSchedule().getTimezone()));
        ProgramInside.system(() -> {
            // Removal takes an array of report vids, the same vids the listing returns.
            facade.removeMonitoringReports(new String[] {listed.getVid()});
            return null;
        });
        assertTrue(ProgramInside.system(() -> facade.getMonitoringReports()).getItems().stream().noneMatch(r -> r.getName().equals(name)));
        // The schedule and object rows are counted by reportId and summed; 0 means the removal
        // took both with the report.
        assertEquals(0, ProgramInside.system(() -> gr.getInstanceCount(MonitoringReportScheduleProperties.class, null, "reportId", saved.getId())
                + gr.getInstanceCount(MonitoringReportObject.class, null, "reportId", saved.getId())));
    }
}
