package com.company.product.api.services.monitoring;

import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;

/**
 * The console's VMware monitoring: the monitored containers and objects, their collected data and summary, and the
 * monitoring reports.
 */
public interface MonitoringManagement {

    GetMonitoringResponse getMonitoring() throws MonitoringManagementException;

    /**
     * Replaces what is monitored; collection starts or stops to match.
     */
    void saveMonitoring(MonitoringContainerDto[] containers, MonitoringObjectDto[] objects, String[] excludedVid)
            throws MonitoringManagementException;

    /**
     * The item's data of the last minutes for the counter (a MonitoringCollectedData COUNTER_TYPE name).
     */
    MonitoringCollectedDataDto getCollectedData(String vid, String dataPointType, String counterType) throws MonitoringManagementException;

    MonitoringSummaryDto getMonitoringSummary() throws MonitoringManagementException;

    MonitoringReportsResponse getMonitoringReports() throws MonitoringManagementException;

    /**
     * Adds the report, or edits the one of the vid; returns its vid.
     */
    String saveMonitoringReport(MonitoringReportDto report) throws MonitoringManagementException;

    void removeMonitoringReports(String[] vids) throws MonitoringManagementException;
}
