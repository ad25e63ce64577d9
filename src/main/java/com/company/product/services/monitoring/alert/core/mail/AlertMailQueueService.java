/*
 * Turns each enabled tenant into a job that runs once a minute. Each run reads up to BATCH alert
 * history rows still flagged as not mailed, queues a notification for every row with a mail
 * address, and flags each row as mailed. The tasks map ties a tenant id to its schedule UUID, so
 * tenantAfterEnable and tenantDisable add and remove the same job. Rows are handled one at a time,
 * so a failure on one row is logged and the rest of the batch goes on.
 */
package com.company.product.services.monitoring.alert.core.mail;

import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Mails the fired monitoring alerts: every minute each tenant's alerts with a mail address that
 * were not mailed yet are queued as notifications (sent by the notification task) and marked
 * as mailed.
 */
@Service
public class AlertMailQueueService implements TenantLifecycleAware {

    /** Alerts handled per run. */
    static final int BATCH = 100;

    /**
     * Reads the pending alerts and writes their mailed flag, each in its own transaction.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private MessageNotificationService messageNotificationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    /**
     * Tenant id to the UUID of its mail schedule, filled on enable and emptied on disable; a
     * second enable of the same tenant overwrites the stored UUID with the new one.
     */
    private final Map<String, String> tasks = new ConcurrentHashMap<>();

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        String name = Lang.get("monitoring.alert.mail.task") + " " + request.getTid();
        // The schedule gets a fresh random UUID on each enable, and that UUID is what
        // tenantDisable later passes to removeTask.
        Schedule schedule = Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 1, null).beSilent();
        tasks.put(request.getTid(), schedule.getUuid());
        // The job runs under the tenant's system account rather than a user's.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(request.getTid()), schedule,
                (TaskClosure) factory -> sendPendingAlertMails());
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // The entry is removed before the task is cancelled, so a repeated disable finds null and
        // does nothing.
        String uuid = tasks.remove(request.getTid());
        if (uuid != null) {
            taskExecutorService.removeTask(uuid);
        }
    }

    /**
     * Queues the mails of the alerts not mailed yet (while mail is configured).
     */
    public void sendPendingAlertMails() throws Exception {
        // Without a mail configuration nothing is read or flagged, so pending alerts wait and are
        // mailed once mail is configured.
        if (!messageNotificationService.isConfigured()) {
            return;
        }
        List<AlertHistory> pending = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                // Oldest first by id, at most BATCH (100) rows per run; with 250 pending alerts
                // the backlog clears over three runs.
                return (T) gr.getMultipleByAttribute(AlertHistory.class, Restriction.asc("id").max(BATCH), "hasSentMail", false);
            }
        });
        for (AlertHistory alert : pending) {
            try {
                // An alert with a blank address gets no mail but is still flagged below, so it is
                // not read again on the next run.
                if (StringUtils.isNotBlank(alert.getEmailAddress())) {
                    messageNotificationService.queueNotification(
                            Lang.get("monitoring.alert.mail.subject", alert.getSeverity(), alert.getName(), alert.getSourceName()),
                            Lang.get("monitoring.alert.mail.text", alert.getName(), alert.getSourceName(), alert.getSeverity(),
                                    alert.getTriggered(), StringUtils.defaultString(alert.getDescription())),
                            alert.getEmailAddress(), null, false);
                }
                // The flag is set in its own write on a freshly read row, and an alert deleted in
                // the meantime is skipped; if queueing the notification throws, this write is not
                // reached and the alert is read again next minute.
                gr.write(() -> {
                    AlertHistory current = gr.get(AlertHistory.class, alert.getId());
                    if (current != null) {
                        gr.save(current.setHasSentMail(true));
                    }
                });
            } catch (Exception e) {
                // Logged and not rethrown, so the remaining alerts of the batch are still handled.
                alerter.error(e);
            }
        }
    }
}
