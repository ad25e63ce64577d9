/*
 * Groups the repository maintenance flags with their schedules: self-heal, verification and
 * consolidation each have a use flag, a schedule and an override-jobs flag, and detach has a use
 * flag and a schedule. With the no-args constructor every boolean starts false and every Schedule
 * starts null.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.util.schedule.model.Schedule;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Maintenance settings sent with a create, open, update or federated-create request; they become
 * the repository's desired maintenance settings.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class MaintenanceInfo {

    private boolean selfHeal;
    private boolean useSelfHealSchedule;
    private Schedule selfHealSchedule;
    private boolean selfHealOverrideJobs;
    private boolean useVerificationSchedule;
    private Schedule verificationSchedule;
    private boolean verificationOverrideJobs;
    private boolean useConsolidationSchedule;
    private Schedule consolidationSchedule;
    private boolean consolidationOverrideJobs;
    private boolean useDetachSchedule;
    private Schedule detachSchedule;
    /**
     * Unlike the other schedules, attachSchedule has no use flag of its own.
     */
    private Schedule attachSchedule;
    private boolean deleteAndRecreateOnAttach;
}
