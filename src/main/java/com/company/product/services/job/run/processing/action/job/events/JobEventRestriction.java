package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

import java.util.HashMap;
import java.util.Map;

/**
 * Limits how many events of given ids a job run raises from plugin reports; a limited event may
 * also be suppressed altogether. A strategy registers the limits and keeps the restriction as run
 * state; the event integration asks it before raising an event.
 */
public class JobEventRestriction {

    /**
     * The limit of one event id.
     */
    public static class Limit {
        private final int maxCount;
        private boolean suppressed;
        private int count;

        Limit(int maxCount) {
            this.maxCount = maxCount;
        }

        public Limit setSuppressed(boolean suppressed) {
            this.suppressed = suppressed;
            return this;
        }

        public boolean isSuppressed() {
            return suppressed;
        }

        public int getMaxCount() {
            return maxCount;
        }
    }

    private final Map<NotificationService.ID, Limit> limits = new HashMap<>();

    public synchronized Limit registerLimit(NotificationService.ID id, int maxCount) {
        Limit limit = new Limit(maxCount);
        limits.put(id, limit);
        return limit;
    }

    /**
     * Whether one more event of the id may be raised; counts it when so. Ids without a limit are
     * always allowed.
     */
    public synchronized boolean isAllowed(NotificationService.ID id) {
        Limit limit = limits.get(id);
        if (limit == null) {
            return true;
        }
        if (limit.suppressed || limit.count >= limit.maxCount) {
            return false;
        }
        limit.count++;
        return true;
    }
}
