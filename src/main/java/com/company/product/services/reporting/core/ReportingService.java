package com.company.product.services.reporting.core;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportRequest;
import com.company.product.services.reporting.core.call.CreateFailedMachineProtectionReportResponse;
import com.company.product.services.reporting.core.call.CreateJobReportResponse;
import com.company.product.services.reporting.core.call.CreateJobRunReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportRequest;
import com.company.product.services.reporting.core.call.CreateProtectionCoverageReportResponse;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.operations.CreateAndSendGroupRunReportOperation;
import com.company.product.services.reporting.core.operations.failedmachineprotection.CreateFailedMachineProtectionReportOperation;
import com.company.product.services.reporting.core.operations.jobrun.CreateJobReportOperation;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateAndSendProtectionCoverageReport;
import com.company.product.services.reporting.core.operations.protectioncoverage.CreateProtectionCoverageReportOperation;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Entry point of the reports: a report from a template (any writer of the requested type), the
 * job run report mailed after a job run, and the overview and protection coverage reports mailed
 * on schedule. The formats mailed are HTML (the message body) plus PDF and CSV attachments when
 * the settings "system.email.attach.pdf" / "system.email.attach.csv" ask for them.
 */
@Service
public class ReportingService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private List<ReportWriter> writers;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private CreateJobReportOperation createJobReportOperation;

    @Autowired
    private CreateProtectionCoverageReportOperation createProtectionCoverageReportOperation;

    @Autowired
    private CreateFailedMachineProtectionReportOperation createFailedMachineProtectionReportOperation;

    @Autowired
    private CreateAndSendGroupRunReportOperation createAndSendGroupRunReportOperation;

    @Autowired
    private CreateAndSendProtectionCoverageReport createAndSendProtectionCoverageReport;

    /**
     * Renders the request's template with its context into a file of the requested type.
     */
    public CreateReportResponse createReport(CreateReportRequest request) throws ReportingServiceException {
        ReportPdfHtmlSourceDataDto data = new ReportPdfHtmlSourceDataDto(request.getContext(), request.getTemplate());
        GeneratedReport report = null;
        for (ReportWriter writer : writers) {
            if (writer.supports(request.getOutputType())) {
                report = writer.write(request.getFileName(), request.getOutputType(), data);
            }
        }
        if (report == null) {
            throw new ReportingServiceException(Lang.get("service.reporting.unsupported.output.type", request.getOutputType()));
        }
        return new CreateReportResponse(report);
    }

    /**
     * The sheet of a user's two-factor set-up: the user, the secret, the QR code and the backup codes, in HTML (the
     * QR code shows as its image).
     */
    public CreateReportResponse createUserAuthenticationBackupCodeReport(CreateUserAuthenticationBackupCodeReportRequest request)
            throws ReportingServiceException {
        User user = gr.get(User.class, request.getUserId());
        return createReport(new CreateReportRequest()
                .setFileName(RenderingUtils.renderFilename("backup-codes-" + user.getLogin(), "_"))
                .setOutputType(ReportingConstants.OUTPUT_TYPE.HTML)
                .setTemplate("user-authentication-backup-code")
                .setContext(new TemplatingContext().putVariable("user", user).putVariable("sheet", request)));
    }

    /**
     * Builds the run report of a job in the mailed formats and mails it to the recipients.
     */
    public void createAndSendJobRunReport(Job job, String recipientList, DateTimeZone clientZone) throws ReportingServiceException {
        if (StringUtils.isBlank(recipientList)) {
            throw new ReportingServiceException(Lang.get("service.reporting.no.recipient.list"));
        }
        List<GeneratedReport> reports = new ArrayList<>();
        String title = null;
        for (ReportingConstants.OUTPUT_TYPE outputType : getMailedOutputTypes()) {
            CreateJobReportResponse response = createJobReportOperation.run(new CreateJobRunReportRequest()
                    .setTarget(job).setClientZone(clientZone).setOutputType(outputType).setDisableHtmlInTitle(true));
            if (response == null || response.getReport() == null) {
                continue;
            }
            reports.add(response.getReport());
            if (title == null) {
                title = Lang.get("service.reporting.job.report.title", job.getName(), response.getLastRunStatus());
            }
        }
        if (reports.isEmpty()) {
            throw new ReportingServiceException(Lang.get("service.reporting.job.report.not.created", job.getName()));
        }
        createAndSendGroupRunReportOperation.sendReports(recipientList, title, reports);
    }

    /**
     * Mails the overview report of all jobs (per tenant for the MSP).
     */
    public void createAndSendOverviewReport(String recipientList, DateTimeZone clientZone) throws ReportingServiceException {
        createAndSendGroupRunReportOperation.run(recipientList, clientZone, getMailedOutputTypes());
    }

    /**
     * Mails the protection coverage report (per tenant for the MSP).
     */
    public void createAndSendProtectionCoverageReport(String recipientList, DateTimeZone clientZone) throws ReportingServiceException {
        createAndSendProtectionCoverageReport.run(recipientList, clientZone, getMailedOutputTypes());
    }

    /**
     * The overview report of the current tenant in one format.
     */
    public CreateJobReportResponse createOverviewReport(DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType) throws ReportingServiceException {
        return createJobReportOperation.run(new CreateJobRunReportRequest().setClientZone(clientZone).setOutputType(outputType)
                .setDisableHtmlInTitle(true));
    }

    /**
     * The protection coverage report of the current tenant in one format.
     */
    public CreateProtectionCoverageReportResponse createProtectionCoverageReport(DateTimeZone clientZone, ReportingConstants.OUTPUT_TYPE outputType)
            throws ReportingServiceException {
        return createProtectionCoverageReportOperation.run(new CreateProtectionCoverageReportRequest().setClientZone(clientZone).setOutputType(outputType));
    }

    /**
     * The failed-machine report of the target's jobs (all jobs when null) in one format, over the runs between the
     * dates (a missing date is no bound).
     */
    public CreateFailedMachineProtectionReportResponse createFailedMachineProtectionReport(Identifiable target, DateTimeZone clientZone,
            ReportingConstants.OUTPUT_TYPE outputType, DateTime startDate, DateTime finishDate) throws ReportingServiceException {
        return createFailedMachineProtectionReportOperation.run(new CreateFailedMachineProtectionReportRequest(target, clientZone, outputType,
                startDate, finishDate));
    }

    private List<ReportingConstants.OUTPUT_TYPE> getMailedOutputTypes() {
        List<ReportingConstants.OUTPUT_TYPE> types = new ArrayList<>();
        types.add(ReportingConstants.OUTPUT_TYPE.HTML);
        try {
            if (settingsService.getBooleanValue(SettingsConstants.SYSTEM_EMAIL_ATTACH_PDF, false)) {
                types.add(ReportingConstants.OUTPUT_TYPE.PDF);
            }
            if (settingsService.getBooleanValue(SettingsConstants.SYSTEM_EMAIL_ATTACH_CSV, false)) {
                types.add(ReportingConstants.OUTPUT_TYPE.CSV);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return types;
    }
}
