/*
 * Builds a PDF report of recovered Active Directory users and then closes the agent session that
 * the recovery used. The run method passes the session id, the user array and the client time zone
 * to createReport. That method fills a templating context with a header and the user list, asks
 * the reporting service for the output, deletes the HTML copy and returns the PDF file. Any
 * failure while building the report is rethrown as RtsItemRecoveryServiceException. In every case,
 * a finally block closes the session, forced and synchronous, and only logs errors from that
 * close.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportResponse;
import com.company.product.services.rts.msad.core.dto.RecoveredUserInfoDto;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring creates this bean and fills the autowired fields, so the dependencies are absent if the
 * class is built with new.
 */
@Component
public class MsAdCreateRecoveredUserReportOperation extends AbstractCreateReportOperation {

    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    private AgentSessionCloseOperation sessionCloseOperation;

    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected ReportingService reportingService;

    private static final String TEMPLATE_RECOVERED_PASSWORD = "recovered-password";

    private static final String VAR_RECOVERED = "recovered";

    public CreateRecoveredUserReportResponse run(CreateRecoveredUserReportRequest request) throws RtsItemRecoveryServiceException {
        // The recovered users arrive as a plain Object, and generateTemplate casts them to
        // MsAdUserInfo[]. Any other type fails there, and the failure is wrapped in
        // RtsItemRecoveryServiceException.
        final File file = createReport(request.getSessionUuid(), request.getRecoveredUsers(), request.getClientZone());
        return new CreateRecoveredUserReportResponse(file);
    }

    private File createReport(String sessionUuid, Object recoveredPassword, DateTimeZone clientZone) throws RtsItemRecoveryServiceException {
        try {
            final TemplatingContext context = new TemplatingContext();
            final DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            // The file name timestamp uses the En variants of the date helpers, while the report
            // header uses the format without the En suffix.
            final String reportTimestamp = RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());

            generateTemplate(context, recoveredPassword, clientZone);

            // The timestamp fills the file name pattern, and renderFilename then processes the
            // result with "_" as its second argument.
            String fileName = Lang.get("service.msad.reporting.recovered.password.file.pattern", reportTimestamp);
            fileName = RenderingUtils.renderFilename(fileName, "_");

            final CreateReportRequest request = new CreateReportRequest()
                    .setFileName(fileName)
                    .setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)
                    .setContext(context)
                    .setTemplate(TEMPLATE_RECOVERED_PASSWORD);

            final CreateReportResponse response = reportingService.createReport(request);

            final GeneratedReport report = response.getReport();
            //remove html
            FileUtils.deleteQuietly(report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML));

            // The caller gets whatever file the map holds under PDF, so this is null if the
            // service produced no PDF entry.
            return report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF);
        } catch (Throwable t) {
            // Catching Throwable means Errors and runtime exceptions, such as the array cast
            // failing, reach the caller as the checked service exception.
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            // The session is closed on success and on failure alike. Close errors go to the
            // alerter and are not thrown, so they cannot replace the report result or the original
            // exception.
            try {
                closeSession(sessionUuid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    private void generateTemplate(TemplatingContext context, Object recoveredPassword, DateTimeZone clientZone) throws MalformedURLException {
        final RecoveredUserInfoDto recoveredUserInfoDto = new RecoveredUserInfoDto();
        recoveredUserInfoDto.setHeaderInfo(createHeaderInfo(clientZone));
        // Arrays.asList gives a fixed-size list backed by the caller's array, so the DTO sees the
        // same user objects.
        recoveredUserInfoDto.setUserList(Arrays.asList((MsAdUserInfo[]) recoveredPassword));
        context.putVariable(VAR_RECOVERED, recoveredUserInfoDto);
    }

    private HeaderInfoDto createHeaderInfo(DateTimeZone clientZone) throws MalformedURLException {
        final int icon = 3;
        final DateTime nowTz = new DateTime().withZone(clientZone);
        return new HeaderInfoDto()
                .setIconPos(icon)
                .setTimestamp(RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3()))
                .setLogo(brandingResolver.getLogoPath())
                .setLine1(Lang.get("service.msad.reporting.recovered.user.name"))
                .setLine2("");
    }

    private void closeSession(String sessionUuid) throws RtsItemRecoveryServiceException {
        // The session context is read from the ephemeral store under the ITEM_RECOVERY_SERVICE key
        // using the session id, and is cast to AgentSessionContext.
        final AgentSessionContext context = (AgentSessionContext) ephemeralDataService.get("ITEM_RECOVERY_SERVICE", sessionUuid);
        // Force is true and async is false, so the close runs before createReport returns.
        final CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest().setExplicitContext(context)
                .setAccountInfo(BasicAccountInfo.create()).setForce(true).setAsync(false);
        sessionCloseOperation.run(closeRequest);
    }
}
