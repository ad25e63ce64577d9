/*
 * Keeps a one-minute periodic task alive while a future product update start is configured, then
 * starts the update once that time has passed. run reads the start from the settings and clears
 * everything if it is missing or not in the future. Otherwise it records the start, creates the
 * task when none exists, moves the state to SCHEDULED unless an update is running, and raises a
 * scheduled or rescheduled event. Each minute the task calls startWhenDue. SCHEDULE_LOCK guards
 * taskUuid and scheduledStart across run, startWhenDue and clear.
 */
package com.company.product.services.autoupdate.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.event.UpdateProductRescheduledEvent;
import com.company.product.services.autoupdate.core.event.UpdateProductScheduledEvent;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import jakarta.annotation.PostConstruct;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Brings the scheduled product update in line with the settings "system.auto.update.schedule.datetime"
 * (epoch milliseconds or an ISO date-time) and its time zone: a future time puts the update in
 * SCHEDULED and a minute task starts it once the time has come; no time (or a past one) clears the
 * schedule.
 */
@Component
public class ReloadUpdateScheduleOperation extends AbstractOperation {

    /**
     * This lock is separate from the inherited LOCK; it orders reloads against the minute task so
     * that taskUuid and scheduledStart change together.
     */
    private static final Object SCHEDULE_LOCK = new Object();

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /** The uuid of the minute task while an update is scheduled. */
    private String taskUuid;

    /** The start the task waits for. */
    private DateTime scheduledStart;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    /**
     * A new time (or time zone) set in the master tenant's settings takes effect at once.
     */
    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Only the master tenant reacts, and only to the date-time or time zone setting; any other
        // setting change leaves the schedule as it is.
        if (MultitenancyInfoService.isMasterTenant() && (event.is(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME)
                || event.is(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE))) {
            run();
        }
    }

    public void run() {
        synchronized (SCHEDULE_LOCK) {
            try {
                DateTime start = readScheduledStart();
                // The old start is read before clear or reassignment, so the event choice below
                // can compare it with the new one.
                DateTime previous = scheduledStart;
                // A start equal to now or earlier counts as past: clear removes the task and turns
                // a SCHEDULED state back to ABSENT.
                if (start == null || !start.isAfterNow()) {
                    clear();
                    return;
                }
                scheduledStart = start;
                // The task is created only once per scheduled period. A changed time only replaces
                // scheduledStart, which the existing task reads on its next run.
                if (taskUuid == null) {
                    String name = Lang.get("autoupdate.scheduled.update.task");
                    Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
                    taskUuid = schedule.getUuid();
                    taskExecutorService.queueUnique(name, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> startWhenDue());
                }
                AutoUpdateState.STATE state = autoUpdateService.getStateCopy().getState();
                // A running update keeps its state; the start stays recorded and the task keeps
                // polling.
                if (!state.isRunning()) {
                    autoUpdateService.updateState(AutoUpdateState.STATE.SCHEDULED, null, null);
                }
                // A first start raises a scheduled event and a changed start raises a rescheduled
                // one. Setting the same start again raises nothing.
                if (previous == null) {
                    alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductScheduledEvent(start));
                } else if (!previous.equals(start)) {
                    alerter.eventInfo(EventConstants.SOURCE.AUTO_UPDATE, new UpdateProductRescheduledEvent(start));
                }
            } catch (Throwable t) {
                // Any failure, such as an unparsable date or an unknown zone id, is reported and
                // leaves the earlier task and start untouched.
                alerter.error(t);
            }
        }
    }

    /**
     * Runs on each minute's task tick and returns without action until scheduledStart has passed.
     */
    private void startWhenDue() {
        DateTime start;
        synchronized (SCHEDULE_LOCK) {
            start = scheduledStart;
            if (start == null || start.isAfterNow()) {
                return;
            }
            try {
                // The setting is emptied first, so a later reload finds no start and does not
                // schedule the same update again. A failure here is reported, but the update still
                // goes ahead.
                settingsService.setValue(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME, null);
            } catch (Exception e) {
                alerter.error(e);
            }
            // Clearing inside the lock removes the task and the start, so a later tick returns
            // early and this update starts once.
            clear();
        }
        // updateProduct is called outside SCHEDULE_LOCK, so a long update does not block run or
        // the settings listener.
        try {
            autoUpdateService.updateProduct();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void clear() {
        if (taskUuid != null) {
            taskExecutorService.removeTask(taskUuid);
            taskUuid = null;
        }
        // The state is reset only when a start was recorded and the state is still SCHEDULED;
        // AVAILABLE, running and COMPLETED states are left alone.
        if (scheduledStart != null && AutoUpdateState.STATE.SCHEDULED.equals(autoUpdateService.getStateCopy().getState())) {
            autoUpdateService.updateState(AutoUpdateState.STATE.ABSENT, null, null);
        }
        scheduledStart = null;
    }

    @N
    private DateTime readScheduledStart() throws Exception {
        String value = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_DATETIME);
        // A blank or missing setting means no scheduled update.
        if (StringUtils.isBlank(value)) {
            return null;
        }
        String tz = settingsService.getValue(SettingsConstants.SYSTEM_AUTO_UPDATE_SCHEDULE_TIMEZONE);
        // With no zone setting, the JVM default zone is used; an unknown zone id makes forID
        // throw, which run reports.
        DateTimeZone zone = StringUtils.isBlank(tz) ? DateTimeZone.getDefault() : DateTimeZone.forID(tz.trim());
        value = value.trim();
        // A value of digits only is read as epoch milliseconds; anything else is parsed as an ISO
        // date-time, and in both cases the result carries the chosen zone.
        if (StringUtils.isNumeric(value)) {
            return new DateTime(Long.parseLong(value), zone);
        }
        return new DateTime(value, zone);
    }
}
