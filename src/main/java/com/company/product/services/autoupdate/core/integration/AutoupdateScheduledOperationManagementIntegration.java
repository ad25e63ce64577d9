package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;

/**
 * A part of the product whose scheduled operations (periodic refreshes, ...) are held back while
 * the product updates. After the update it reports, through the callback, each operation that
 * was due during the update and so was skipped.
 */
public interface AutoupdateScheduledOperationManagementIntegration {

    /**
     * @param target the update's schedule, null when the update was started by hand
     * @param minutesSpent how long the update took
     */
    void handleAutoUpdateConflict(@N Schedule target, int minutesSpent, HandleScheduleConflictCallback callback);
}
