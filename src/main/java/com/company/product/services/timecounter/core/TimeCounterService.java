package com.company.product.services.timecounter.core;

import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.timecounter.core.event.SystemTimeChangeAcceptedEvent;
import com.company.product.services.timecounter.core.event.SystemTimeChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * A tamper-resistant clock: it counts the time that really passed (from the monotonic clock while
 * the program runs, from the wall clock across restarts as long as it did not go back) since a
 * reference wall-clock time. When the system time moves away from reference plus counted time by
 * more than the tolerance, the change is flagged: time-dependent work (savepoint retention)
 * stops until an administrator accepts the new time.
 */
@Service
public class TimeCounterService {

    static final String SETTING_REFERENCE = "system.time.counter.reference";
    static final String SETTING_COUNTED = "system.time.counter.counted";
    static final String SETTING_LAST_WALL = "system.time.counter.last.wall";
    static final String SETTING_CHANGED = "system.time.counter.changed";

    /**
     * How far (ms) the system time may drift from the counted time before it counts as changed.
     */
    static final long TOLERANCE_MILLIS = 60L * 60L * 1000L;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private long lastNanoTime;
    private boolean started;

    /**
     * Adds the time passed since the previous call. The first call after a start adds the
     * downtime (wall clock since the last call before the stop); a wall clock that went back over
     * the downtime is a time change.
     */
    public synchronized void addElapsedTime() {
        long now = DatetimeUtils.getCurrentDatetime().getMillis();
        long nano = System.nanoTime();
        Long reference = settingsService.getLongValue(SETTING_REFERENCE, null);
        if (reference == null) {
            settingsService.setValues(SETTING_REFERENCE, String.valueOf(now), SETTING_COUNTED, "0", SETTING_LAST_WALL, String.valueOf(now));
            lastNanoTime = nano;
            started = true;
            return;
        }
        long counted = settingsService.getLongValue(SETTING_COUNTED, 0L);
        if (!started) {
            long lastWall = settingsService.getLongValue(SETTING_LAST_WALL, now);
            long downtime = now - lastWall;
            if (downtime < -TOLERANCE_MILLIS) {
                flagChange(downtime);
            }
            counted += Math.max(0L, downtime);
            started = true;
        } else {
            counted += Math.max(0L, (nano - lastNanoTime) / 1_000_000L);
        }
        lastNanoTime = nano;
        settingsService.setValues(SETTING_COUNTED, String.valueOf(counted), SETTING_LAST_WALL, String.valueOf(now));
    }

    /**
     * Compares the system time with reference plus counted time.
     */
    public synchronized void runPeriodicCheck() {
        Long reference = settingsService.getLongValue(SETTING_REFERENCE, null);
        if (reference == null) {
            return;
        }
        long counted = settingsService.getLongValue(SETTING_COUNTED, 0L);
        long difference = DatetimeUtils.getCurrentDatetime().getMillis() - (reference + counted);
        if (Math.abs(difference) > TOLERANCE_MILLIS) {
            flagChange(difference);
        }
    }

    public boolean systemTimeChanged() {
        return Boolean.TRUE.equals(settingsService.getBooleanValue(SETTING_CHANGED, false));
    }

    /**
     * Takes the current time as the new reference and clears the change.
     */
    public synchronized void acceptTimeChange() {
        long now = DatetimeUtils.getCurrentDatetime().getMillis();
        settingsService.setValues(SETTING_REFERENCE, String.valueOf(now), SETTING_COUNTED, "0", SETTING_LAST_WALL, String.valueOf(now),
                SETTING_CHANGED, "false");
        lastNanoTime = System.nanoTime();
        started = true;
        alerter.dismissAlarmsWithName(SystemTimeChangedEvent.class);
        alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, new SystemTimeChangeAcceptedEvent());
    }

    private void flagChange(long differenceMillis) {
        if (!systemTimeChanged()) {
            settingsService.setValue(SETTING_CHANGED, "true");
            alerter.alarmWarning(EventConstants.SOURCE.MAINTENANCE, new SystemTimeChangedEvent(differenceMillis));
        }
    }
}
