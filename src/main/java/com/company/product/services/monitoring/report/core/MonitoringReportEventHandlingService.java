/*
 * Mails monitoring reports on their daily schedules, one periodic task per tenant. Enabling a
 * tenant queues a task that calls sendDueReports every minute. Disabling the tenant removes that
 * task and forgets the tenant's sent days. sendDueReports picks the due reports inside a read
 * closure, records each one's day in lastSent, and then hands it to send. send renders the report
 * to an HTML file through the reporting service and mails that file's text. The two maps are
 * shared between the lifecycle callbacks and the task runs, which is why they are concurrent maps.
 */
package com.company.product.services.monitoring.report.core;

import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportScheduleProperties;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Mails the monitoring reports on their schedules: every minute each tenant's enabled daily
 * schedules are checked, and a report whose start time (in the schedule's time zone) has passed
 * today is rendered with its content (computed then, see MonitoringReportContentService) and mailed to its address
 * once that day, when the report asks to be mailed.
 */
@Service
public class MonitoringReportEventHandlingService implements TenantLifecycleAware {

    /**
     * Template name given to createReport; the rendered HTML becomes the mail body.
     */
    static final String TEMPLATE = "monitoring-report";

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ReportingService reportingService;

    @Autowired
    private MonitoringReportContentService contentService;

    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Task schedule uuid by tenant id, written on enable and read on disable. A second enable for
     * the same tenant overwrites the earlier uuid.
     */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();

    /** The day each schedule last sent its report, by tenant and schedule id. */
    private final Map<String, LocalDate> lastSent = new ConcurrentHashMap<>();

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        String tid = request.getTid();
        String name = Lang.get("monitoring.report.schedule.task") + " " + tid;
        // A fresh random UUID on each enable, repeating every 1 minute.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
        tasks.put(tid, schedule.getUuid());
        // The closure captures tid, so each run only reads and sends that tenant's schedules, as
        // the tenant's system account.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(tid), schedule, (TaskClosure) factory -> sendDueReports(tid));
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Null when no task was recorded for this tenant, in which case nothing is removed from
        // the executor.
        String uuid = tasks.remove(request.getTid());
        if (uuid != null) {
            taskExecutorService.removeTask(uuid);
        }
        // Keys are "tid/scheduleId"; the trailing slash keeps tenant "1" from clearing the keys of
        // tenant "12".
        lastSent.keySet().removeIf(key -> key.startsWith(request.getTid() + "/"));
    }

    private void sendDueReports(String tid) throws Exception {
        // Each entry is {key, today's date in the schedule's zone, report}. Rendering and mailing
        // happen after the read closure returns, not inside it.
        List<Object[]> due = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                List<Object[]> result = new ArrayList<>();
                for (MonitoringReportScheduleProperties schedule : gr.getMultipleByAttribute(MonitoringReportScheduleProperties.class, null,
                        "enabled", true, "type", ScheduleConstants.ScheduleType.DAILY)) {
                    // The current time in the schedule's zone, so both the start-time check and
                    // "today" follow that zone's clock.
                    DateTime now = schedule.getCurrentTimeInTz();
                    if (schedule.getStartTime() == null) {
                        continue;
                    }
                    // The stored millis are read back as a time of day in the JVM default zone,
                    // the same zone Time.valueOf used when the schedule was saved.
                    org.joda.time.LocalTime start = new org.joda.time.LocalTime(schedule.getStartTime().getTime());
                    // With a start of 08:00, a run at 07:59 skips the report and any run from
                    // 08:00 on treats it as due.
                    if (now.toLocalTime().isBefore(start)) {
                        continue;
                    }
                    String key = tid + "/" + schedule.getId();
                    // lastSent has no entry before the first send, and equals(null) is false, so a
                    // new schedule is due at once.
                    if (now.toLocalDate().equals(lastSent.get(key))) {
                        continue;
                    }
                    MonitoringReport report = gr.get(MonitoringReport.class, schedule.getReportId());
                    // These skips do not touch lastSent, so the report is checked again every
                    // minute that day.
                    if (report == null || !Boolean.TRUE.equals(report.getIsSentMail()) || StringUtils.isBlank(report.getEmailAddress())) {
                        continue;
                    }
                    result.add(new Object[] {key, now.toLocalDate(), report});
                }
                return (T) result;
            }
        });
        for (Object[] entry : due) {
            String key = (String) entry[0];
            // The day is recorded before sending. send swallows every failure, so a failed report
            // is not retried until the next day.
            lastSent.put(key, (LocalDate) entry[1]);
            send((MonitoringReport) entry[2]);
        }
    }

    private void send(MonitoringReport report) {
        // Stays null if rendering fails; deleteQuietly then does nothing.
        File html = null;
        try {
            TemplatingContext context = new TemplatingContext().putVariable("report", report);
            // Each computed variable joins "report" in the template context.
            contentService.compute(report).forEach(context::putVariable);
            String fileName = RenderingUtils.renderFilename(Lang.get("monitoring.report.file.pattern", report.getName()), "_");
            CreateReportResponse response = reportingService.createReport(new CreateReportRequest()
                    .setFileName(fileName)
                    .setOutputType(ReportingConstants.OUTPUT_TYPE.HTML)
                    .setTemplate(TEMPLATE)
                    .setContext(context));
            html = response.getReport().getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
            String message = FileUtils.readFileToString(html, StandardCharsets.UTF_8);
            if (!messageNotificationService.sendNotification(Lang.get("monitoring.report.mail.subject", report.getName()), message,
                    report.getEmailAddress(), null, true)) {
                // A false return only logs a warning; the day stays marked as sent.
                alerter.l7warn("monitoring.report.mail.failed", report.getName());
            }
        } catch (Throwable t) {
            // Logged and not rethrown, so the loop in sendDueReports goes on with the next report.
            alerter.error(t);
        } finally {
            // The rendered file is deleted whether or not the mail went out.
            FileUtils.deleteQuietly(html);
        }
    }
}
