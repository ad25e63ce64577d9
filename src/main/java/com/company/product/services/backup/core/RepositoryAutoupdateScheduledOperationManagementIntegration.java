package com.company.product.services.backup.core;

import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.autoupdate.core.integration.AutoupdateScheduledOperationManagementIntegration;
import com.company.product.services.autoupdate.core.integration.HandleScheduleConflictCallback;
import com.company.product.services.backup.core.event.ProductUpdateSkipScheduledRepositoryEvent;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepositoryMaintenanceInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * After a product update, reports each scheduled repository maintenance (self-healing, verification,
 * space reclaim, detach, attach) of the enabled tenants whose run fell within the update and so was skipped.
 */
@Component
public class RepositoryAutoupdateScheduledOperationManagementIntegration implements AutoupdateScheduledOperationManagementIntegration {

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private GenericResolver gr;

    @Override
    public void handleAutoUpdateConflict(@N Schedule target, int minutesSpent, HandleScheduleConflictCallback callback) {
        final DateTime end = DatetimeUtils.getCurrentDatetime();
        final DateTime start = end.minusMinutes(minutesSpent);
        for (final String tid : multitenancyInfoService.getEnabledLocalTenantsWithMaster().keySet()) {
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    final List<ProductUpdateSkipScheduledRepositoryEvent> skipped = new ArrayList<>();
                    gr.read(() -> {
                        for (BackupRepository br : gr.getAll(BackupRepository.class)) {
                            final BackupRepositoryMaintenanceInfo mi = br.getMaintenanceInfo();
                            if (mi == null) {
                                continue;
                            }
                            skipped(skipped, br, "self_heal", mi.getUseSelfHealSchedule(), mi.getSelfHealSchedule(), start, end);
                            skipped(skipped, br, "verification", mi.getUseVerificationSchedule(), mi.getVerificationSchedule(), start, end);
                            skipped(skipped, br, "space_reclaim", mi.getUseConsolidationSchedule(), mi.getConsolidationSchedule(), start, end);
                            skipped(skipped, br, "detach", mi.getUseDetachSchedule(), mi.getDetachSchedule(), start, end);
                            skipped(skipped, br, "attach", mi.getUseDetachSchedule(), mi.getAttachSchedule(), start, end);
                        }
                    });
                    // the events are raised after the read, in transactions of their own
                    skipped.forEach(callback::handle);
                }
            }.runAsSystemNoException(tid);
        }
    }

    /**
     * Adds the event of a maintenance in use whose schedule had a run between start and end.
     */
    private static void skipped(List<ProductUpdateSkipScheduledRepositoryEvent> skipped, BackupRepository br, String operation,
                                Boolean used, @N Schedule schedule, DateTime start, DateTime end) {
        final DateTime next = Boolean.TRUE.equals(used) && schedule != null ? schedule.getNextRun(start) : null;
        if (next != null && !next.isAfter(end)) {
            skipped.add(new ProductUpdateSkipScheduledRepositoryEvent(Lang.get("services.backup.schedule.name." + operation, br.getName()),
                    br.getName()));
        }
    }
}
