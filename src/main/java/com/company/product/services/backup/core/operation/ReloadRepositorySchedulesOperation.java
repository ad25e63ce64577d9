/*
 * Keeps the schedule service's entries for one repository in step with its maintenance settings.
 * run() first reads the current repository row and removes all five per-target schedules by their
 * fixed uuids. It then registers each enabled target again, with a callback. When a schedule
 * fires, the callback re-reads the repository by id and removes its own schedule if the row is
 * gone. Otherwise it dispatches to maintenance, detach or attach, with a deadline taken from the
 * schedule's end time. remove() drops the same uuids without adding anything back.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.authentication.runas.BasicAccountInfo;

import java.sql.Time;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * (Re)registers the maintenance schedules of a repository with the schedule service: scheduled
 * self-healing, backup verification and space reclaim (each until the end of its window), and the
 * scheduled detach and attach. A schedule that is switched off, or a repository that is gone or
 * not ready, leaves no schedule behind.
 */
@Component
public class ReloadRepositorySchedulesOperation {

    /**
     * Each constant's lower-cased name is the suffix of the schedule uuid and of the message key
     * for the schedule name. Renaming a constant changes the uuid, so run() and remove() would no
     * longer find schedules added under the old name.
     */
    private enum TARGET {
        SELF_HEAL, VERIFICATION, SPACE_RECLAIM, DETACH, ATTACH
    }

    @Autowired
    private GenericResolver gr;
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    @Autowired
    private ScheduleService scheduleService;
    @Autowired
    @Lazy
    private RunRepositoryMaintenanceOperation runRepositoryMaintenanceOperation;
    @Autowired
    @Lazy
    private AttachRepositoryOperation attachRepositoryOperation;
    /**
     * These lazily injected collaborators are Spring proxies resolved on first use, so this bean
     * can be created before them. They are only called when a schedule fires.
     */
    @Autowired
    @Lazy
    private BackupService backupService;

    public void run(BackupRepository repository) {
        try {
            // The repository is re-read by id rather than trusting the passed object. An entity
            // without an id yields null, which ends the method right after the removals.
            BackupRepository br = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return repository.getId() == null ? null : (T) gr.get(BackupRepository.class, repository.getId());
                }
            });
            // Removal comes before any check so that re-running replaces schedules instead of
            // adding second copies.
            for (TARGET target : TARGET.values()) {
                scheduleService.remove(scheduleUuid(repository, target));
            }
            if (br == null || br.getMaintenanceInfo() == null || br.isNotReadyForUse()) {
                return;
            }
            BackupRepositoryMaintenanceInfo mi = br.getMaintenanceInfo();
            add(br, TARGET.SELF_HEAL, Boolean.TRUE.equals(mi.getUseSelfHealSchedule()), mi.getSelfHealSchedule());
            add(br, TARGET.VERIFICATION, Boolean.TRUE.equals(mi.getUseVerificationSchedule()), mi.getVerificationSchedule());
            add(br, TARGET.SPACE_RECLAIM, Boolean.TRUE.equals(mi.getUseConsolidationSchedule()), mi.getConsolidationSchedule());
            add(br, TARGET.DETACH, Boolean.TRUE.equals(mi.getUseDetachSchedule()), mi.getDetachSchedule());
            add(br, TARGET.ATTACH, Boolean.TRUE.equals(mi.getUseDetachSchedule()), mi.getAttachSchedule());
        } catch (Throwable t) {
            // Any failure is only reported through the alerter and the caller never sees an
            // exception. Schedules already removed at that point stay removed.
            alerter.error(t);
        }
    }

    /**
     * Drops every schedule of the repository (it is being removed).
     */
    public void remove(BackupRepository br) {
        for (TARGET target : TARGET.values()) {
            scheduleService.remove(scheduleUuid(br, target));
        }
    }

    private void add(BackupRepository br, TARGET target, boolean enabled, Schedule schedule) {
        if (!enabled || schedule == null) {
            return;
        }
        // The callback captures only the id, so each firing works on the repository as it is then,
        // not as it was when scheduled.
        final Long repositoryId = br.getId();
        // The passed Schedule object itself is modified and handed over. For example, id 42 with
        // SPACE_RECLAIM gets uuid backup-repository-42-space_reclaim and a name from key
        // services.backup.schedule.name.space_reclaim, filled with the repository's name.
        schedule.setUuid(scheduleUuid(br, target))
                .setName(Lang.get("services.backup.schedule.name." + target.name().toLowerCase(), br.getName()))
                .setSilent(true);
        scheduleService.add(schedule, BasicAccountInfo.createSystem(), (s, plannedTime) -> {
            BackupRepository current = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) gr.get(BackupRepository.class, repositoryId);
                }
            });
            // A repository deleted since registration removes its own schedule here and returns
            // false without running anything.
            if (current == null) {
                scheduleService.remove(s.getUuid());
                return false;
            }
            alerter.l7info(Options.prefixedBy(current), "services.backup.schedule.run", target, plannedTime);
            // The deadline uses the schedule handed to the callback and this run's planned time,
            // so maintenance is bounded by that day's window.
            runTarget(current, target, deadline(s, plannedTime));
            return true;
        });
    }

    private void runTarget(BackupRepository br, TARGET target, DateTime deadline) throws BackupServiceException {
        switch (target) {
            case SELF_HEAL:
                runRepositoryMaintenanceOperation.runScheduledMaintenance(br, BackupService.REPO_ACTION.SELF_HEAL, deadline);
                break;
            case VERIFICATION:
                runRepositoryMaintenanceOperation.runScheduledMaintenance(br, BackupService.REPO_ACTION.VERIFICATION, deadline);
                break;
            case SPACE_RECLAIM:
                runRepositoryMaintenanceOperation.runScheduledMaintenance(br, BackupService.REPO_ACTION.SPACE_RECLAIM, deadline);
                break;
            case DETACH:
                // A scheduled detach goes through the backup service with reason SCHEDULED and
                // initiator SCHEDULE, not straight to the repository.
                DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest().setDetachReason(StateInfo.DETACH_REASON.SCHEDULED);
                request.setBr(br);
                request.setInitiator(AbstractRequest.INITIATOR.SCHEDULE);
                backupService.detach(request);
                break;
            case ATTACH:
                attachRepositoryOperation.runScheduledAttach(br);
                break;
            default:
                break;
        }
    }

    /**
     * End of the schedule's window on the day of the planned run (the next day when the window
     * ends after midnight); null for a schedule without an end time.
     */
    private static DateTime deadline(Schedule schedule, DateTime plannedTime) {
        Time endTime = schedule.getEndTime();
        if (endTime == null || plannedTime == null) {
            return null;
        }
        java.time.LocalTime end = endTime.toLocalTime();
        DateTime deadline = plannedTime.withTime(end.getHour(), end.getMinute(), end.getSecond(), 0);
        // Example: planned 22:00 with end 02:00 first gives 02:00 the same day, which is not after
        // 22:00, so one day is added. Planned 01:00 with end 05:00 stays at 05:00 the same day. An
        // end equal to the planned time also moves to the next day.
        return deadline.isAfter(plannedTime) ? deadline : deadline.plusDays(1);
    }

    /**
     * Depends only on the id and the target, so the same repository maps to the same five uuids on
     * every run.
     */
    private static String scheduleUuid(BackupRepository br, TARGET target) {
        return "backup-repository-" + br.getId() + "-" + target.name().toLowerCase();
    }
}
