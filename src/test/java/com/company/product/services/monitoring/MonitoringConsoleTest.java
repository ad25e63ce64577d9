package com.company.product.services.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.monitoring.metric.facade.MonitoringFacade;
import com.company.product.services.util.schedule.ScheduleConstants;

import java.sql.Time;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * Job 49 through its console actions: without a licence the monitored items, their summary and the reports are shown
 * (none), while saving what is monitored or a report stops at the licence check. Behind the check, a report with its
 * schedule (stored as the first commit stores one) is listed by the action and removed with its schedule.
 */
class MonitoringConsoleTest {

    @Test
    void monitoringIsShownAndItsChangesStopAtTheLicenceCheck() throws Exception {
        RunningProgram p = RunningProgram.shared();
        assertTrue(p.rpc("MonitoringManagement", "getMonitoring").contains("\"hvType\":\"VMWARE\""));
        assertTrue(p.rpc("MonitoringManagement", "getMonitoringSummary").contains("\"countVms\":0"));
        assertTrue(p.rpc("MonitoringManagement", "getMonitoringReports").contains("\"result\":{\"items\":[],\"total\":0}"));
        assertTrue(p.rpc("MonitoringManagement", "saveMonitoring", "[]", "[{\"sourceVid\":\"x\",\"position\":0}]", "[]")
                .contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("MonitoringManagement", "saveMonitoringReport", "{\"name\":\"r26\",\"type\":\"HOST\",\"dateType\":\"LAST_7_DAYS\"}")
                .contains("\"where\":\"AccessDeniedException\""));
        assertTrue(p.rpc("MonitoringManagement", "getMonitoringReports").contains("\"result\":{\"items\":[],\"total\":0}"));
    }

    @Test
    void reportIsListedAndRemovedWithItsSchedule() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        MonitoringFacade facade = ProgramInside.bean(MonitoringFacade.class);
        String name = "mon-report-26-" + System.nanoTime();
        Long id = ProgramInside.system(() -> {
            MonitoringReport[] report = new MonitoringReport[1];
            gr.write(() -> {
                report[0] = gr.save(new MonitoringReport().setName(name).setType(MonitoringReport.REPORT_TYPE.DATASTORE)
                        .setDateType(MonitoringReport.REPORT_DATE_TYPE.LAST_30_DAYS).setIsSentMail(false).setAdded(new DateTime()));
                gr.save(new MonitoringReportScheduleProperties().setEnabled(true).setType(ScheduleConstants.ScheduleType.DAILY)
                        .setStartTime(Time.valueOf("00:00:00")).setTimezone("UTC").setReportId(report[0].getId()));
            });
            return report[0].getId();
        });
        MonitoringReportDto listed = ProgramInside.system(() -> facade.getMonitoringReports()).getItems().stream()
                .filter(r -> r.getName().equals(name)).findFirst().orElseThrow();
        assertEquals(List.of(String.valueOf(id), "DATASTORE", "LAST_30_DAYS"), List.of(listed.getVid(), listed.getType(), listed.getDateType()));
        ProgramInside.system(() -> {
            facade.removeMonitoringReports(new String[] {listed.getVid()});
            return null;
        });
        assertTrue(ProgramInside.system(() -> facade.getMonitoringReports()).getItems().stream().noneMatch(r -> r.getName().equals(name)));
        assertEquals(0, ProgramInside.system(() -> gr.getInstanceCount(MonitoringReportScheduleProperties.class, null, "reportId", id)));
    }
}
