package com.company.product.api.services.monitoring;

import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;

/**
 * The console's VMware monitoring: the monitored containers and objects, their collected data, summary and
 * infrastructure charts, and the monitoring reports and their groups.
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

    /**
     * The infrastructure donut chart of the usage summaries (itemType: a MonitoringMetricSummary REPORT_TYPE ordinal).
     */
    MonitoringDonutChartResponse getInfraDonutChartData(Integer itemType) throws MonitoringManagementException;

    /**
     * The infrastructure bar chart of the CPU, memory and datastore capacity summaries.
     */
    HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer itemType) throws MonitoringManagementException;

    /**
     * Adds the report group (no vid) or renames it; returns its vid.
     */
    String saveMonitoringReportGroup(String vid, String name) throws MonitoringManagementException;

    /**
     * Removes the group with its reports (isDeleteReport) or leaves them out of any group.
     */
    void deleteMonitoringReportGroup(String vid, Boolean isDeleteReport) throws MonitoringManagementException;

    /**
     * Puts the report in the group (in none for a null groupVid).
     */
    void moveMonitoringReportToGroup(String vid, String groupVid) throws MonitoringManagementException;

    void renameMonitoringReport(String vid, String name) throws MonitoringManagementException;

    /**
     * Whether a report covers one of the items.
     */
    boolean isExistedMonitoringReport(String[] sourceVids) throws MonitoringManagementException;
}
