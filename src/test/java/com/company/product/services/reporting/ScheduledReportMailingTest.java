/*
 * Runs the scheduled-report and job-run-report mailing paths end to end against a local SMTP
 * receiver whose received mails are read back from a temporary folder. The test writes the mail
 * and scheduled-report settings as the system user and clears the last-run marker. It triggers the
 * tenant's scheduled-report task by name and waits for mail to each recipient, which is unique to
 * this run. It then saves a job, sends that job's run report directly through ReportingService,
 * and checks that a blank recipient raises ReportingServiceException. The finally block switches
 * both scheduled report kinds off again.
 */
package com.company.product.services.reporting;

import static com.company.product.services.notification.EmailNotificationJobTest.startSmtpStandIn;
import static com.company.product.services.notification.EmailNotificationJobTest.waitForMail;
import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.runNow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.operations.SaveJobOperation;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

/**
 * Report mailing: with mail pointed at the SMTP stand-in and scheduled reports switched on (settings without a
 * console entry), the tenant's scheduled-report task mails the overview (group-run) report with its PDF and the
 * protection coverage report once the send time has passed; the run report of a job is mailed to its recipients,
 * and no report is made without recipients.
 */
class ScheduledReportMailingTest {

    @Test
    void mailsScheduledAndJobRunReports() throws Exception {
        // The folder is made under the working directory and shared by the SMTP receiver and
        // waitForMail, which looks for mail in it; startSmtpStandIn returns the port to put into
        // the mail settings.
        Path folder = Files.createTempDirectory(Path.of("").toAbsolutePath(), "mail-20-");
        int port = startSmtpStandIn(folder);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        ReportingService reporting = ProgramInside.bean(ReportingService.class);
        // The nanoTime suffix makes each recipient unique to this run, so waitForMail cannot match
        // a mail left in the folder by another test.
        String overview = "overview-20-" + System.nanoTime() + "@example.com";
        String coverage = "coverage-20-" + System.nanoTime() + "@example.com";
        ProgramInside.system(() -> {
            // The schedule 00:00 is a time of day that has always passed by the time the task
            // runs, so the send time counts as reached.
            settings.setValues("system.email.host", "127.0.0.1", "system.email.port", String.valueOf(port), "system.email.from",
                    "product@example.com", "system.email.to", "admin@example.com", "system.email.user", "mailer", "system.email.pass",
                    "mail-secret", "system.email.ssl", "NONE", "system.email.auth.method", "SMTP_TRADITIONAL",
                    SettingsConstants.SYSTEM_EMAIL_ATTACH_PDF, "true",
                    SettingsConstants.SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST, overview,
                    SettingsConstants.SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST, coverage,
                    SettingsConstants.SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE, "00:00");
            // With no last run recorded, the task has no earlier send today to compare against, so
            // the schedule counts as due.
            settings.removeValue(SettingsConstants.SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN);
            // Sending is switched on only in this second call, after the recipients and schedule
            // are already stored.
            settings.setValues(SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS, "true",
                    SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS, "true");
            return null;
        });
        try {
            // The task's name is its localized name plus the tenant identifier, and that
            // identifier has to be read as the system user.
            runNow(Lang.get("service.reporting.scheduled.task.name") + " " + ProgramInside.system(MultitenancyInfoService::getTenantIdentifier));
            // The overview recipient's mail is checked for content; for the coverage recipient it
            // is enough that a mail arrives.
            String mail = waitForMail(folder, overview);
            // the HTML report is the mail's text, the PDF its attachment
            assertTrue(mail.contains("Content-Type: text/html") && mail.contains(Lang.get("service.reporting.overview.group.name"))
                    && mail.contains(".pdf\"") && mail.contains("%PDF-"), mail);
            waitForMail(folder, coverage);

            // The recipient and the job name are made unique for the same reason as above; the job
            // name is later searched for in the run report mail.
            String recipient = "report-" + System.nanoTime() + "@example.com";
            String name = "report-20-" + System.nanoTime();
            // A name, type, hypervisor type and an empty source array are enough to save the job
            // whose run report is sent.
            Job job = ProgramInside.system(() -> ProgramInside.bean(SaveJobOperation.class).run(new SaveJobRequest()
                    .setDto(new JobDto().setName(name).setType("BACKUP").setHvType("VMWARE").setSources(new String[0]))));
            ProgramInside.system(() -> {
                reporting.createAndSendJobRunReport(job, recipient, DateTimeZone.UTC);
                return null;
            });
            assertTrue(waitForMail(folder, recipient).contains(name));
            // A recipient of only a blank is rejected with ReportingServiceException rather than
            // producing a report.
            assertThrows(ReportingServiceException.class,
                    () -> ProgramInside.system(() -> {
                        reporting.createAndSendJobRunReport(job, " ", DateTimeZone.UTC);
                        return null;
                    }));
        } finally {
            // This runs even when an assertion fails and turns only the two send switches off; the
            // mail server settings, recipient lists and schedule stay as written above.
            ProgramInside.system(() -> {
                settings.setValues(SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS, "false",
                        SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS, "false");
                return null;
            });
        }
    }
}
