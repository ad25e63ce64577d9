/*
 * Checks JVM heap headroom against a configurable threshold and raises or clears a memory alarm.
 * run reads the threshold setting, computes the free fraction of the maximum heap, and on a low
 * value raises EventError196 and logs a stack dump of running threads. The alarm is dismissed only
 * once headroom climbs a margin above the threshold, so readings close to it do not flip the alarm
 * on and off.
 */
package com.company.product.services.util.maintenance.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.MaintenanceServiceException;
import com.company.product.services.util.maintenance.core.events.EventError196;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.thread.ThreadUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CheckApplicationHasEnoughMemoryOperation {

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    protected Alerter alerter;

    /**
     * Hysteresis margin: with the default threshold 0.1 the alarm clears only above 0.15, and
     * readings from 0.1 to 0.15 leave it as it is.
     */
    private final static float DISMISSED_ALARM_THRESHOLD = .05f;

    public void run() throws MaintenanceServiceException {
        try {
            Float memoryThreshold = settingsService.getFloatValue("system.product.free.memory.threshold", .1f);

            Runtime runtime = Runtime.getRuntime();

            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            long maxMemory = runtime.maxMemory();
            // Free fraction of the maximum heap, counting room the heap can still grow into; e.g.
            // max 1000 MB, total 800, free 200 gives used 600 and ratio 0.4.
            double ratio = 1.0 - (double)usedMemory / (double)maxMemory;
            alerter.l7info("services.maintenance.check.jvm.memory.start", usedMemory, maxMemory, totalMemory, freeMemory, ratio, memoryThreshold);

            if (ratio < memoryThreshold) {
                alerter.alarmWarning(EventConstants.SOURCE.MAINTENANCE, new EventError196());
                logRunningThreads();
            } else if (ratio > memoryThreshold + DISMISSED_ALARM_THRESHOLD) {
                alerter.dismissAlarmsWithName(EventError196.class);
            }
        } catch (Throwable t) {
            throw new MaintenanceServiceException(t);
        }
    }

    /**
     * Failures are logged, not rethrown, so a failed dump never undoes the alarm already raised.
     */
    protected void logRunningThreads() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PrintStream is closed before baos.toString, so the whole dump is flushed into
            // the buffer first.
            try (PrintStream stream = new PrintStream(baos, true)) {
                ThreadUtils.dumpStackForRunningThreads(stream, "com.product", RenderingUtils::prettyDuration, RenderingUtils.prettyDate(DatetimeUtils.getCurrentDatetime(), LocaleUtils.getTimestampFormat9()));
            }
            alerter.l7warn("services.maintenance.check.jvm.memory.threads", baos.toString());

        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
