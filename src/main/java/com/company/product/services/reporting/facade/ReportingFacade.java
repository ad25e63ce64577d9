/*
 * Serves three report requests over the remoting API, all behind the same email-settings
 * permission. Each converts the export type and client offset, has the reporting service build the
 * report, and copies the generated files and figures into the API answer. The two private helpers
 * pick files out of the report's per-type file map, and the registered serializer sends those
 * files as absolute paths.
 */
package com.company.product.services.reporting.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.reporting.ReportingManagement;
import com.company.product.api.services.reporting.call.CreateFailedMachineProtectionReportResponseDto;
import com.company.product.api.services.reporting.call.CreateOverviewReportResponseDto;
import com.company.product.api.services.reporting.call.CreateProtectionCoverageReportResponseDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * {@link ReportingManagement} implementation: the reports a tenant builds for its MSP, which
 * mails them together with those of its other tenants. The HTML version travels along when the
 * requested type is HTML, so the MSP can use it as the mail body.
 */
@Service
@RemotingApiAction(value = ReportingManagement.class, typeAdaptors = {ReportFileSerializer.class})
public class ReportingFacade implements ReportingManagement {

    @Autowired
    private ReportingService reportingService;

    // Used only to resolve the target vid of the failed-machine report.
    @Autowired
    private GenericResolver gr;

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_EMAIL_SETTINGS")
    public CreateOverviewReportResponseDto createOverviewReport(int clientOffsetMillis, ApiConstants.EXPORT_TYPE exportType) throws Exception {
        // Maps the API export type onto the reporting output type; the same value later selects
        // the answer's file from the report.
        ReportingConstants.OUTPUT_TYPE type = DtoHelperService.convertTo(ReportingConstants.OUTPUT_TYPE.class, exportType);
        // A fixed-offset zone built from the client's offset, e.g. 3600000 ms gives +01:00; Joda
        // rejects offsets beyond ±23:59:59.999 with an IllegalArgumentException.
        CreateJobReportResponse response = reportingService.createOverviewReport(DateTimeZone.forOffsetMillis(clientOffsetMillis), type);
        // A null response gives a null report, and then both files null, no last status and a job
        // count of 0.
        GeneratedReport report = response == null ? null : response.getReport();
        return new CreateOverviewReportResponseDto(file(report, type), htmlFile(report, type),
                response == null ? null : response.getLastRunStatus(), response == null ? 0 : response.getJobCount());
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_EMAIL_SETTINGS")
    public CreateProtectionCoverageReportResponseDto createProtectionCoverageReport2(int clientOffsetMillis, ApiConstants.EXPORT_TYPE exportType)
            throws Exception {
        ReportingConstants.OUTPUT_TYPE type = DtoHelperService.convertTo(ReportingConstants.OUTPUT_TYPE.class, exportType);
        CreateProtectionCoverageReportResponse response = reportingService.createProtectionCoverageReport(
                DateTimeZone.forOffsetMillis(clientOffsetMillis), type);
        // The total and protected item counts are passed on unchanged; the HTML file is filled
        // only for HTML requests, as in the other reports.
        return new CreateProtectionCoverageReportResponseDto(file(response.getReport(), type), htmlFile(response.getReport(), type),
                response.getTotalItemAmount(), response.getProtectedItemAmount());
    }

    @Override
    @RemotingApiMethod
    @Secured("PERMISSION_VIEW_EMAIL_SETTINGS")
    public CreateFailedMachineProtectionReportResponseDto createFailedMachineProtectionReport(@N String targetVid, int clientOffsetMillis,
            ApiConstants.EXPORT_TYPE exportType, @N DateTime startDate, @N DateTime finishDate) throws Exception {
        ReportingConstants.OUTPUT_TYPE type = DtoHelperService.convertTo(ReportingConstants.OUTPUT_TYPE.class, exportType);
        // A null target vid is passed on as null; otherwise the vid is resolved to its existing
        // inventory object first, and the start and finish dates may be null too.
        CreateFailedMachineProtectionReportResponse response = reportingService.createFailedMachineProtectionReport(
                targetVid == null ? null : InventoryUtils.getExisting(gr, targetVid), DateTimeZone.forOffsetMillis(clientOffsetMillis), type,
                startDate, finishDate);
        return new CreateFailedMachineProtectionReportResponseDto(file(response.getReport(), type), htmlFile(response.getReport(), type),
                response.getCountMapHvTypeFailedVm());
    }

    // The file written for the requested type, or null when there is no report.
    private static File file(GeneratedReport report, ReportingConstants.OUTPUT_TYPE type) {
        return report == null ? null : report.getTargetFiles().get(type);
    }

    // Returns the HTML entry only when HTML was requested, so for an HTML request both answer
    // files name the same file; for any other type it is null even if the report holds an HTML
    // file.
    private static File htmlFile(GeneratedReport report, ReportingConstants.OUTPUT_TYPE type) {
        return report == null || type != ReportingConstants.OUTPUT_TYPE.HTML ? null : report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
    }
}
