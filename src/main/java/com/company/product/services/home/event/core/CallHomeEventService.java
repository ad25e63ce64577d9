/*
 * Collects licensing events in an in-memory list and hands them, built into one bundle file, to
 * the call-home dialog service from a periodic task. The @EventListener methods append to the list
 * through record. sendPending runs from the task queued when the master tenant is enabled: it
 * copies the list, checks that call home can send, builds and sends the bundle, and then removes
 * what it sent. The list lives only in memory, and every access to it locks on the list itself.
 */
package com.company.product.services.home.event.core;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.home.event.core.model.CallHomeProductEvent;
import com.company.product.services.home.event.core.operations.CreateEventBundleOperation;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.SendToUpdateServerRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.events.LimitedModeEnter;
import com.company.product.services.licensing.events.LimitedModeExit;
import com.company.product.services.licensing.events.NewLicenseInstalledEvent;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Records licensing events of the master tenant (licence installed, limited mode entered and
 * left) and sends them to the maker's event server in a bundle every 6 hours, when call home can
 * send. Events that could not be sent wait for the next run.
 */
@Service("callHomeEventService")
public class CallHomeEventService implements TenantLifecycleAware {

    /**
     * The period of the send task, counted in the schedule's hour unit.
     */
    static final int SEND_EVERY_HOURS = 6;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private CreateEventBundleOperation createEventBundleOperation;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    private final List<CallHomeProductEvent> pending = new ArrayList<>();

    @PostConstruct
    void init() {
        // Runs once after injection and passes this instance to the alerter's listener
        // registration, which is what connects the @EventListener methods below.
        alerter.addListenersForInstance(this);
    }

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // Only the master tenant's enablement schedules sending; other tenants get no task.
        if (!request.isMasterTenant()) {
            return;
        }
        String taskName = Lang.get("services.call.home.event.task.send");
        Schedule schedule = Schedule.createPeriodical(taskName, ScheduleConstants.EveryType.HOUR, SEND_EVERY_HOURS).beSilent();
        // The task runs under the master system account and only calls sendPending, so any
        // exception from sendPending ends that run of the task.
        taskExecutorService.queueUnique(taskName, BasicAccountInfo.createMasterSystem(), schedule, (TaskClosure) factory -> sendPending());
    }

    @EventListener
    void onNewLicenseInstalled(NewLicenseInstalledEvent event) {
        if (MultitenancyInfoService.isMasterTenant(event.getTenantIdentifier())) {
            // The detail is the licence UUID, or null when the event carries no licence.
            record("LICENSE_INSTALLED", event.getLicense() == null ? null : event.getLicense().getUuid());
        }
    }

    @EventListener
    void onLimitedModeEnter(LimitedModeEnter event) {
        record("LIMITED_MODE_ENTER", null);
    }

    @EventListener
    void onLimitedModeExit(LimitedModeExit event) {
        record("LIMITED_MODE_EXIT", null);
    }

    private void record(String type, String detail) {
        // The listener methods and the send task both use pending, so every access locks on it.
        synchronized (pending) {
            pending.add(new CallHomeProductEvent(type, DatetimeUtils.getCurrentDatetime().getMillis(), detail));
        }
    }

    /**
     * Sends the recorded events in one bundle.
     */
    public void sendPending() throws CallHomeEventServiceException {
        List<CallHomeProductEvent> events;
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            // The list is copied under the lock and sent outside it, so recording never waits on
            // the network; events recorded meanwhile are not in this bundle.
            events = new ArrayList<>(pending);
        }
        // When call home cannot send, only the event count is logged, and every event stays
        // pending for the next run.
        if (!callHomeDialogService.canSendFiles().isCanSend()) {
            alerter.l7info("services.call.home.event.cannot.send", events.size());
            return;
        }
        File bundle = createEventBundleOperation.run(events);
        try {
            callHomeDialogService.sendToUpdateServer(new SendToUpdateServerRequest(null, bundle, SendToUpdateServerRequest.ENDPOINT_TYPE.EVENT_BUNDLE));
            synchronized (pending) {
                // Removal compares by value (equals comes from @Data), so events recorded during
                // the send stay pending unless they equal a sent one. When the send throws,
                // nothing is removed and the next run resends everything.
                pending.removeAll(events);
            }
        } catch (Throwable t) {
            throw new CallHomeEventServiceException(t);
        } finally {
            // The bundle file is deleted whether the send succeeded or threw.
            FileUtils.deleteQuietly(bundle);
        }
    }
}
