/*
 * Each method builds a request fixed to one hypervisor type and hands it to the integration bean,
 * the monitoring service or the report service. It returns the result unchanged or, for saved
 * reports and groups, the new id as a string. The integration answers what is monitored, the
 * collected data and the summary; the monitoring service draws the infrastructure charts and
 * checks the licence; the report service owns reports and their groups. Reading needs the access
 * permission and changing needs the edit permission. The licence guard also covers saving groups
 * and moving and renaming reports. The facade keeps no state between calls beyond its three
 * injected services.
 */
package com.company.product.services.monitoring.metric.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.monitoring.MonitoringManagement;
import com.company.product.api.services.monitoring.MonitoringManagementException;
import com.company.product.api.services.monitoring.metric.dto.MonitoringContainerDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringObjectDto;
import com.company.product.api.services.monitoring.metric.dto.MonitoringSummaryDto;
import com.company.product.api.services.monitoring.report.dto.MonitoringReportDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.monitoring.metric.core.VmwareMonitoringServiceIntegration;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringCollectedData;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.monitoring.metric.core.MonitoringService;
import com.company.product.services.monitoring.metric.core.call.CollectDonutChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.CollectHorizontalBarChartDataRequest;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.HorizontalBarChartResponse;
import com.company.product.services.monitoring.metric.core.call.MonitoringDonutChartResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.report.core.MonitoringReportService;
import com.company.product.services.monitoring.report.core.call.MonitoringCheckExistedReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportDeleteGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportMoveToGroupRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRenameRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportGroupRequest;
import com.company.product.services.monitoring.report.core.call.SaveMonitoringReportRequest;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the VMware monitoring: every failure reaches the caller as MonitoringManagementException.
 * What is monitored and the reports are saved only where the licence allows monitoring, as the monitoring page is
 * shown only then. Reports are saved with what they cover and their schedule by the report service. Saving what is
 * monitored counts it in the licence use and holds the monitored VMs to the licence's limit.
 */
@Service
@RemotingApiAction(MonitoringManagement.class)
public class MonitoringFacade implements MonitoringManagement {

    /**
     * Integration bean of the one hypervisor type this facade serves; it answers what is
     * monitored, the collected data and the summary.
     */
    @Autowired
    private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;

    /**
     * Stores, lists, renames, moves and deletes reports and report groups.
     */
    @Autowired
    private MonitoringReportService monitoringReportService;

    /**
     * Draws the infrastructure charts and enforces the licence after monitoring is saved.
     */
    @Autowired
    private MonitoringService monitoringService;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public GetMonitoringResponse getMonitoring() throws MonitoringManagementException {
        try {
            // The integration's response object is returned unchanged.
            return vmwareMonitoringServiceIntegration.getMonitoringDto();
        } catch (Throwable t) {
            // Catching Throwable wraps errors and unchecked exceptions as well, keeping the
            // original as the cause.
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public void saveMonitoring(MonitoringContainerDto[] containers, MonitoringObjectDto[] objects, String[] excludedVid)
            throws MonitoringManagementException {
        try {
            // The request's hypervisor type is fixed here; callers supply only the containers,
            // objects and excluded vids.
            vmwareMonitoringServiceIntegration.save(new SaveMonitoringRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setContainers(containers).setObjects(objects).setExcludedVid(excludedVid));
            // Runs only after save returns, so the licence check sees the newly saved items.
            monitoringService.checkMonitoringLicense();
        } catch (Throwable t) {
            // Wraps a failure of either the save or the licence check.
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public MonitoringCollectedDataDto getCollectedData(String vid, String dataPointType, String counterType) throws MonitoringManagementException {
        try {
            // dataPointType and counterType must be exact enum constant names: valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException for null, and
            // both are wrapped below.
            return vmwareMonitoringServiceIntegration.getCollectedMonitoringRadialBarChartDto(vid,
                    MonitoringCollectedData.DATA_POINT_TYPE.valueOf(dataPointType), MonitoringCollectedData.COUNTER_TYPE.valueOf(counterType));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public MonitoringSummaryDto getMonitoringSummary() throws MonitoringManagementException {
        try {
            // The summary comes from the integration; nothing is added here.
            return vmwareMonitoringServiceIntegration.getMonitoringSummary();
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public MonitoringReportsResponse getMonitoringReports() throws MonitoringManagementException {
        try {
            // The request carries only the hypervisor type, so the listing is limited to that
            // type's reports as the report service reads them.
            return monitoringReportService.getReports(new MonitoringReportRequest().setHvType(CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public String saveMonitoringReport(MonitoringReportDto dto) throws MonitoringManagementException {
        try {
            // Copies the DTO field by field. type and dateType go through valueOf while the
            // request is built, so an unknown name fails before save is called. The saved report's
            // id comes back as a string.
            return String.valueOf(monitoringReportService.save(new SaveMonitoringReportRequest().setVid(dto.getVid()).setName(dto.getName())
                    .setDescription(dto.getDescription()).setHvType(CommonConstants.HvType.VMWARE)
                    .setType(MonitoringReport.REPORT_TYPE.valueOf(dto.getType())).setGroupId(dto.getGroupId())
                    .setDateType(MonitoringReport.REPORT_DATE_TYPE.valueOf(dto.getDateType())).setFromDate(dto.getFromDate())
                    .setToDate(dto.getToDate()).setEmailAddress(dto.getEmailAddress()).setIsSentMail(dto.getSentMail())
                    .setObjects(dto.getObjects()).setContainers(dto.getContainers()).setExcludedVid(dto.getExcludedVid())
                    .setSchedule(dto.getSchedule())).getId());
        } catch (Throwable t) {
            // Also wraps a failure of the enum conversions above.
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    public void removeMonitoringReports(String[] vids) throws MonitoringManagementException {
        try {
            // The vids are passed straight to the report service.
            monitoringReportService.remove(vids);
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public MonitoringDonutChartResponse getInfraDonutChartData(Integer itemType) throws MonitoringManagementException {
        try {
            // itemType is passed on as given, together with the fixed hypervisor type.
            return monitoringService.getInfraDonutChartData(new CollectDonutChartDataRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setItemType(itemType));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public HorizontalBarChartResponse getInfraHorizontalBarChartData(Integer itemType) throws MonitoringManagementException {
        try {
            // Same request shape as the donut chart, answered as horizontal bars.
            return monitoringService.getInfraHorizontalBarChartData(new CollectHorizontalBarChartDataRequest()
                    .setHvType(CommonConstants.HvType.VMWARE).setItemType(itemType));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public String saveMonitoringReportGroup(String vid, String name) throws MonitoringManagementException {
        try {
            // Returns the new group's id as a string.
            return String.valueOf(monitoringReportService.saveGroup(new SaveMonitoringReportGroupRequest().setVid(vid).setName(name)
                    .setHvType(CommonConstants.HvType.VMWARE)).getId());
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    public void deleteMonitoringReportGroup(String vid, Boolean isDeleteReport) throws MonitoringManagementException {
        try {
            // The isDeleteReport flag is passed on as is, null included.
            monitoringReportService.deleteGroup(new MonitoringReportDeleteGroupRequest().setVid(vid).setIsDeleteReport(isDeleteReport)
                    .setHvType(CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public void moveMonitoringReportToGroup(String vid, String groupVid) throws MonitoringManagementException {
        try {
            // Sends the report vid and the target group vid with the fixed hypervisor type.
            monitoringReportService.moveToGroup(new MonitoringReportMoveToGroupRequest().setVid(vid).setGroupVid(groupVid)
                    .setHvType(CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    @Licensed(property = LicensingConstants.PROPERTY.MONITORING_CAN_CREATE, value = true)
    public void renameMonitoringReport(String vid, String name) throws MonitoringManagementException {
        try {
            // Only the vid and the new name are sent, with the type.
            monitoringReportService.rename(new MonitoringReportRenameRequest().setVid(vid).setName(name).setHvType(CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public boolean isExistedMonitoringReport(String[] sourceVids) throws MonitoringManagementException {
        try {
            // Returns the report service's answer for the given source vids under this hypervisor
            // type.
            return monitoringReportService.isExistedReport(new MonitoringCheckExistedReportRequest().setSourceVids(sourceVids)
                    .setHvType(CommonConstants.HvType.VMWARE));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }
}
