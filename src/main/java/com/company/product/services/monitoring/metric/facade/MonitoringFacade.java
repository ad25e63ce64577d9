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
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportExcludedVid;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.monitoring.metric.core.call.GetMonitoringResponse;
import com.company.product.services.monitoring.metric.core.call.SaveMonitoringRequest;
import com.company.product.services.monitoring.report.core.call.MonitoringReportsResponse;
import com.company.product.services.monitoring.metric.core.model.MonitoringCollectedDataDto;
import com.company.product.utils.ValidationUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Remoting entry point of the VMware monitoring: every failure reaches the caller as MonitoringManagementException.
 * What is monitored and the reports are saved only where the licence allows monitoring, as the monitoring page is
 * shown only then. Reports are kept as their rows (the first commit has no report service); their vid is their id.
 */
@Service
@RemotingApiAction(MonitoringManagement.class)
public class MonitoringFacade implements MonitoringManagement {

    @Autowired
    private VmwareMonitoringServiceIntegration vmwareMonitoringServiceIntegration;

    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public GetMonitoringResponse getMonitoring() throws MonitoringManagementException {
        try {
            return vmwareMonitoringServiceIntegration.getMonitoringDto();
        } catch (Throwable t) {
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
            vmwareMonitoringServiceIntegration.save(new SaveMonitoringRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setContainers(containers).setObjects(objects).setExcludedVid(excludedVid));
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_ACCESS_MONITORING_ALERT")
    public MonitoringCollectedDataDto getCollectedData(String vid, String dataPointType, String counterType) throws MonitoringManagementException {
        try {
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
            List<MonitoringReportDto> reports = gr.getAll(MonitoringReport.class).stream().map(r -> new MonitoringReportDto().setVid(String.valueOf(r.getId()))
                    .setName(r.getName()).setDescription(r.getDescription()).setType(String.valueOf(r.getType())).setGroupId(r.getGroupId())
                    .setDateType(String.valueOf(r.getDateType())).setFromDate(r.getFromDate()).setToDate(r.getToDate())
                    .setEmailAddress(r.getEmailAddress()).setSentMail(r.getIsSentMail()).setAdded(r.getAdded()).setUpdated(r.getUpdated()))
                    .toList();
            return new MonitoringReportsResponse(reports, reports.size());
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
            MonitoringReport[] saved = new MonitoringReport[1];
            gr.write(() -> {
                MonitoringReport report = dto.getVid() == null ? new MonitoringReport().setAdded(new DateTime())
                        : gr.get(MonitoringReport.class, Long.valueOf(dto.getVid()));
                ValidationUtils.assertNotNull(report, "common.no.item");
                saved[0] = gr.save(report.setName(dto.getName()).setDescription(dto.getDescription())
                        .setType(MonitoringReport.REPORT_TYPE.valueOf(dto.getType())).setGroupId(dto.getGroupId())
                        .setDateType(MonitoringReport.REPORT_DATE_TYPE.valueOf(dto.getDateType()))
                        .setFromDate(dto.getFromDate()).setToDate(dto.getToDate()).setEmailAddress(dto.getEmailAddress())
                        .setIsSentMail(Boolean.TRUE.equals(dto.getSentMail())).setUpdated(new DateTime()));
            });
            return String.valueOf(saved[0].getId());
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_EDIT__MONITORING_ALERT")
    public void removeMonitoringReports(String[] vids) throws MonitoringManagementException {
        try {
            gr.write(() -> {
                for (String vid : vids) {
                    Long id = Long.valueOf(vid);
                    // the report's schedule, excluded items, objects and containers go with it
                    for (Class<?> part : List.of(MonitoringReportScheduleProperties.class, MonitoringReportExcludedVid.class,
                            MonitoringReportObject.class, MonitoringReportContainer.class)) {
                        gr.removeByAttribute(part, null, "reportId", id);
                    }
                    gr.remove(MonitoringReport.class, List.of(id));
                }
            });
        } catch (Throwable t) {
            throw new MonitoringManagementException(t);
        }
    }
}
