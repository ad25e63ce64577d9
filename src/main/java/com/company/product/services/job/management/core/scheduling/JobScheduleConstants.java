package com.company.product.services.job.management.core.scheduling;

/**
 * Constants of job schedules that the general schedule constants (ScheduleConstants) do not
 * cover: how a schedule keeps the savepoints of its runs. Both enums are stored by ordinal, so new
 * constants go at the end.
 */
public final class JobScheduleConstants {

    private JobScheduleConstants() {
    }

    /**
     * Kind of a retention schedule: a periodic one (keeps daily savepoints), one run after another
     * job, and the weekly, monthly and yearly ones that keep one savepoint per period.
     */
    public enum ScheduleRetentionType {
        PERIODIC,
        RUN_AFTER_JOB,
        WEEKLY,
        MONTHLY,
        YEARLY
    }

    /**
     * Unit of a schedule's custom retention: keep the savepoints of the last N days, weeks,
     * months or years.
     */
    public enum CustomKeepSavepointType {
        DAYS,
        WEEKS,
        MONTHS,
        YEARS
    }
}
