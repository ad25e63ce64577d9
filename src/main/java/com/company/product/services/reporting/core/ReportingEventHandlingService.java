/*
 * Keeps one minute-by-minute check task per tenant and uses it to mail the scheduled reports at
 * most once per due time. The task is queued when the tenant is enabled, and its schedule uuid
 * goes into the tasks map so the task can be removed when the tenant is disabled. Each run reads
 * the two report switches, the time zone, the send time and the stored last run. It writes the new
 * last run before sending, then sends each switched-on report separately.
 */
package com.company.product.services.reporting.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Mails the scheduled reports of each tenant: once a day, at the time the setting
 * "system.email.scheduled.report.schedule" gives ("HH:mm" in the tenant's default time zone,
 * midnight when unset), the overview report and the protection coverage report go to their
 * recipient lists when they are switched on. The last run is kept in
 * "system.email.scheduled.report.last.run", so a restart does not send a day's reports twice.
 */
@Service
public class ReportingEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private ReportingService reportingService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /** The uuid of each tenant's check task. */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        String name = Lang.get("service.reporting.scheduled.task.name") + " " + request.getTid();
        // The schedule fires every minute; sending once a day comes only from the due-time and
        // last-run checks in sendDueReports.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
        // Stored before queueing so tenantDisable can find the task; enabling the same tenant
        // twice keeps only the newest uuid in the map.
        tasks.put(request.getTid(), schedule.getUuid());
        // The task runs under the tenant's system account, and its closure ignores the factory it
        // is given.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(request.getTid()), schedule,
                (TaskClosure) factory -> sendDueReports());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // remove returns null for a tenant that was never enabled or is already disabled, and then
        // nothing is removed.
        String uuid = tasks.remove(request.getTid());
        if (uuid != null) {
            taskExecutorService.removeTask(uuid);
        }
    }

    /**
     * Sends the current tenant's reports when today's send time has passed and they were not sent
     * since.
     */
    private void sendDueReports() {
        try {
            // Both switches default to false, so unset settings send nothing and the check stops
            // before any time or last-run work.
            boolean overview = settingsService.getBooleanValue(SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_OVERVIEW_REPORTS, false);
            boolean coverage = settingsService.getBooleanValue(SettingsConstants.SYSTEM_EMAIL_SEND_SCHEDULED_PROTECTION_COVERAGE_REPORTS, false);
            if (!overview && !coverage) {
                return;
            }
            DateTimeZone zone = resolveZone();
            DateTime now = DateTime.now(zone);
            LocalTime time = scheduledTime();
            // The due time is today at the scheduled hour and minute, with seconds zeroed, in the
            // tenant's zone: with "06:30", a check at 06:29 returns and a check at 07:10 goes on.
            DateTime due = now.withTime(time.getHourOfDay(), time.getMinuteOfHour(), 0, 0);
            if (now.isBefore(due)) {
                return;
            }
            Long lastRun = settingsService.getLongValue(SettingsConstants.SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN, null);
            // A null last run means nothing was sent yet; with due 06:30, a last run at 06:31
            // today skips, while one at 06:31 yesterday is earlier than due and lets the reports
            // go.
            if (lastRun != null && lastRun >= due.getMillis()) {
                return;
            }
            // Recorded first, so a failing report is not retried every minute.
            settingsService.setValueSilent(SettingsConstants.SYSTEM_EMAIL_SCHEDULED_REPORT_LAST_RUN, String.valueOf(now.getMillis()));
            // Recipient lists are read at send time, and each report goes through send so a
            // failing overview report still lets the coverage report go.
            if (overview) {
                send(() -> reportingService.createAndSendOverviewReport(
                        settingsService.getValue(SettingsConstants.SYSTEM_EMAIL_SCHEDULED_OVERVIEW_REPORT_RECIPIENT_LIST), zone));
            }
            if (coverage) {
                send(() -> reportingService.createAndSendProtectionCoverageReport(
                        settingsService.getValue(SettingsConstants.SYSTEM_EMAIL_SCHEDULED_PROTECTION_COVERAGE_REPORT_RECIPIENT_LIST), zone));
            }
        } catch (Throwable t) {
            // Catches anything from the settings or time handling so the failure is alerted
            // instead of leaving the task closure.
            alerter.error(t);
        }
    }

    /**
     * Like a Runnable, but allowed to throw the checked ReportingServiceException of the reporting
     * calls.
     */
    private interface Report {
        void send() throws Exception;
    }

    private void send(Report report) {
        try {
            report.send();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A blank value gives midnight with no alert; an unparsable value is alerted and also gives
     * midnight.
     */
    private LocalTime scheduledTime() {
        try {
            String value = settingsService.getValue(SettingsConstants.SYSTEM_EMAIL_SCHEDULED_REPORT_SCHEDULE);
            if (StringUtils.isNotBlank(value)) {
                return LocalTime.parse(value.trim());
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return LocalTime.MIDNIGHT;
    }

    private DateTimeZone resolveZone() {
        try {
            String tz = settingsService.getStringValue(SettingsConstants.SYSTEM_DEFAULT_TIMEZONE, null);
            // "AUTOMATIC_DETECTION", in any case, or a blank value falls back to the JVM default
            // zone; an unknown id makes forID throw, which is alerted and gives the same fallback.
            if (StringUtils.isNotBlank(tz) && !"AUTOMATIC_DETECTION".equalsIgnoreCase(tz)) {
                return DateTimeZone.forID(tz.trim());
            }
        } catch (Exception e) {
            alerter.error(e);
        }
        return DateTimeZone.getDefault();
    }
}
