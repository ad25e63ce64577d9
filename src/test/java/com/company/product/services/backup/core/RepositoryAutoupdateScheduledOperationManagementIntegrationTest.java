/*
 * Ties a repository's self-heal schedule to a finished product update and checks that the skip
 * notification reports it. The repository is created, its five-minute schedule is switched on, and
 * a succeeded update execution covering the last thirty minutes is stored. Then the auto-update
 * service is asked to report skipped operations, and the saved events are searched for the
 * repository's name.
 */
package com.company.product.services.backup.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.ProgramInside;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.execution.model.AutoUpdateExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

/**
 * After a product update of half an hour, a repository whose scheduled self-healing (every five minutes)
 * fell within it is reported with the skipped scheduled operations.
 */
class RepositoryAutoupdateScheduledOperationManagementIntegrationTest {

    @Test
    void aRepositoryMaintenanceDueDuringTheUpdateIsReported() throws Exception {
        // The nanoTime suffix gives each run its own name, so the description match finds this
        // run's repository rather than one left by an earlier run.
        String name = "rau" + System.nanoTime();
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(name);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            // The change is made inside a write on the freshly loaded repository, so the schedule
            // is stored before the notification reads it.
            gr.write(() -> gr.get(BackupRepository.class, repository.getId()).getMaintenanceInfo().setUseSelfHealSchedule(true)
                    .setSelfHealSchedule(Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.MINUTE, 5, null)));
            // Starting thirty minutes ago and finishing now gives a half-hour window, which a
            // five-minute period falls due in several times.
            AutoUpdateExecution update = gr.saveInNew(new AutoUpdateExecution().setName(name).setState(AutoUpdateExecution.STATE.SUCCEEDED)
                    .setStarted(DatetimeUtils.getCurrentDatetime().minusMinutes(30)).setFinished(DatetimeUtils.getCurrentDatetime()));
            try {
                ProgramInside.bean(AutoUpdateService.class).notifySkippedOperations();
            } finally {
                // The finally block removes the stored execution even when the notification
                // throws, so it does not outlive the test.
                gr.removeInNew(update);
            }
            return null;
        });
        // Events are read in a second system call, after the notification's block has returned.
        List<Event> events = ProgramInside.system(() -> gr.getAll(Event.class));
        // On failure, the message lists every event title, which shows what was reported instead.
        assertTrue(events.stream().anyMatch(e -> Lang.get("autoupdate.skip.scheduled.repository.event.title").equals(e.getTitle())
                && e.getDescription().contains(name)), events.stream().map(Event::getTitle).toList().toString());
    }
}
