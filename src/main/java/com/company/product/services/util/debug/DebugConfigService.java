/*
 * Keeps the master tenant's debug configuration, loaded from the system.debug.config setting, and
 * runs a periodic performance dump based on it. The config is loaded when the master tenant starts
 * and reloaded whenever that setting changes, with a DebugConfigChangedEvent published on each
 * reload; getDebugConfig also loads it lazily if asked first. After each load, setupDebugPerf
 * starts, keeps or removes a scheduled task that logs task, system and thread dumps through the
 * perf alerter. The debugConfig field is shared by these paths and by the scheduled task.
 */
package com.company.product.services.util.debug;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.debug.event.DebugConfigChangedEvent;
import com.company.product.services.util.debug.model.DebugConfig;
import com.company.product.services.util.debug.model.PerfDebugConfig;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.thread.ThreadUtils;

import jakarta.annotation.PostConstruct;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class DebugConfigService implements TenantLifecycleAware {

    /**
     * The id is random for each class load, so it is stable within one process and lets
     * setupDebugPerf find and remove the task it queued.
     */
    private static final String SCHEDULE_PERF_DEBUG_UUID = String.valueOf(UUID.randomUUID());

    /**
     * The field is null until the first load and is replaced as a whole on each reload.
     */
    private DebugConfig debugConfig;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier ("AlerterEvent")
    private Alerter alerter;

    @Autowired
    @Qualifier ("AlerterPerf")
    private Alerter alerterPerf;

    @Autowired
    @Qualifier ("SettingsService")
    private SettingsService settingsService;

    @Autowired
    protected EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Other tenants' enables, and master enables outside startup, leave the config untouched.
        if (request.isMasterTenant() && request.isStartup()) {
            debugConfig = setupConfig();
            setupDebugPerf();
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Changes seen outside the master tenant context are ignored, since the config is held
        // only for the master tenant.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        if (event.is("system.debug.config")) {
            // Throwable is caught so that a failed reload, event publication or schedule setup is
            // reported through the alerter and does not propagate out of the listener.
            try {
                debugConfig = setupConfig();
                eventService.eventInfo(EventConstants.SOURCE.SETTINGS, new DebugConfigChangedEvent(debugConfig));

                setupDebugPerf();

            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public DebugConfig getDebugConfig() {
        // This lazy load covers callers that arrive before tenantAfterEnable. It is not
        // synchronized, so concurrent first calls may each load the setting and write it back.
        if (debugConfig == null) {
            debugConfig = setupConfig();
        }
        return debugConfig;
    }

    /**
     * An empty setting yields the defaults; otherwise the stored JSON is merged with the defaults.
     * The result is written back, so the stored value always lists every field. A parse or write
     * failure is logged, and the defaults are used instead.
     */
    private DebugConfig setupConfig() {
        DebugConfig config;
        try {
            String featureConfigValue = settingsService.getStringValue("system.debug.config", "");
            if (StringUtils.isEmpty(featureConfigValue)) {
                config = DebugConfig.defaultConfig();
            } else {
                config = DebugConfig.fromJsonWithDefaults(featureConfigValue);
            }
            // force settings to full json, always with defaults
            String json = SerializationUtils.getSharedGsonInstance().toJson(config);
            settingsService.setValueSilent("system.debug.config", json);
        } catch (Throwable t) {
            alerter.l7info("services.setting.system.debug.config.failed", "system.debug.config", Utils.getDescription(t));
            config = DebugConfig.defaultConfig();
        }
        alerter.l7info("services.setting.system.debug.config.finished", "system.debug.config", SerializationUtils.getSharedGsonInstance().toJson(config));

        return config;
    }

    /**
     * The method is synchronized so the check-then-queue below cannot interleave between the
     * startup path and the setting-change path.
     */
    private synchronized void setupDebugPerf() {
        try {
            if (!debugConfig.getPerf().isDebug()) {
                // reset schedule
                taskExecutorService.removeTask(SCHEDULE_PERF_DEBUG_UUID);
                return;
            }
            // An existing task is kept as is, so a changed interval takes effect only after debug
            // is turned off, which removes the task, and then on again.
            if (taskExecutorService.getTaskSchedule(SCHEDULE_PERF_DEBUG_UUID) != null) {
                // already running!
                return;
            }
            // A zero or negative interval queues nothing, and the method still returns without
            // error.
            if (getDebugConfig().getPerf().getEveryMinute() <= 0) {
                // do not run, no interval set
                return;
            }
            String scheduleName = Lang.get("services.system.debug.perf.thead.name");
            // runNow makes the first dump happen immediately; after that the task repeats every
            // getEveryMinute minutes under the master system account.
            taskExecutorService.queueUnique(scheduleName,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(SCHEDULE_PERF_DEBUG_UUID, scheduleName, ScheduleConstants.EveryType.MINUTE, getDebugConfig().getPerf().getEveryMinute(), null).runNow(),
                    (TaskClosure) factory -> dumpDebugPerf()
            );
        } catch (Throwable t) {
            alerterPerf.error(t);
        }

    }

    private void dumpDebugPerf() {
        // The free-memory threshold falls back to 0.1 when the setting is absent.
        Float threshold = settingsService.getFloatValue("system.product.free.memory.threshold", 0.1f);
        // The config is read again on every run, so changes to overCpuTime or filterByText apply
        // at the next dump without rescheduling.
        PerfDebugConfig perfConfig = getDebugConfig().getPerf();
        long overCpuTime = perfConfig.getOverCpuTime();
        String filterByText = perfConfig.getFilterByText();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The dump is collected in memory so it can be logged as a single perf alert; closing the
        // stream at the end of try-with-resources finishes the write before toString is called.
        try(PrintStream stream = new PrintStream(byteArrayOutputStream, true)) {
            stream.println();
            // tasks first
            stream.println("Tasks & schedules: " + taskExecutorService.collectSupportData().toShortString());

            ThreadUtils.dumpSystemInfo(stream, threshold);

            ThreadUtils.prettyDumpThreads(stream, RenderingUtils::prettyDuration, overCpuTime, filterByText);
        }
        alerterPerf.l7info("services.system.debug.perf.dump", byteArrayOutputStream.toString());
    }

}
