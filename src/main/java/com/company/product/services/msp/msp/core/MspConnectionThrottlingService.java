/*
 * Limits failed MSP connection attempts per client identity: five failures within a rolling
 * five-minute window ban the identity for 905 seconds, counted from the latest failure. Callers
 * bracket each attempt with beginAttempt and finishAttempt, which allow one attempt in flight per
 * identity; canAttempt is a check that can also lift an expired ban. State sits in two concurrent
 * maps, one holding per-identity metadata and one holding per-identity locks. Each public method
 * first evicts the identity if it has been idle for more than 15 minutes, then takes its lock.
 * Once the identity has no failures, no ban and no open request, both entries are dropped, so the
 * maps keep only identities that still need tracking.
 */
package com.company.product.services.msp.msp.core;

import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Getter;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for throttling MSP connection attempts.
 * Each client identity has only a specific number of failed attempts.
 * After they reach the limit they should wait some time period to try again.
 */
@Service
public class MspConnectionThrottlingService {
    @Autowired
    @Qualifier("AlerterMSPConnection")
    private Alerter alerter;

    /**
     * Metadata per identity; every write to an entry's fields happens while holding that
     * identity's lock from lockIdentity.
     */
    private final Map<String, AccessMetadata> userAccessStates = new ConcurrentHashMap<>();
    /**
     * One lock per identity; an entry is removed when its state is dropped, so a thread that
     * acquired a removed lock must retry (see lockIdentity).
     */
    private final Map<String, ReentrantLock> userLocks = new ConcurrentHashMap<>();

    private ReentrantLock getLock(final String username) {
        // computeIfAbsent creates the lock atomically, so two threads asking for a new identity at
        // once get the same lock.
        return userLocks.computeIfAbsent(username, k -> new ReentrantLock());
    }

    /**
     * Loops until the thread holds the lock currently mapped for the identity. Example: thread A
     * waits on lock L while thread B, holding L, removes it in cleanupIfDone and unlocks; A then
     * gets L, sees the map now holds no lock or a new one, releases L and retries, so two threads
     * never work on one identity under different locks.
     */
    private ReentrantLock lockIdentity(final String username) {
        while (true) {
            final ReentrantLock lock = getLock(username);
            lock.lock();
            // A lock dropped from the map while this thread waited is stale; retry with the current one.
            if (userLocks.get(username) == lock) {
                return lock;
            }
            lock.unlock();
        }
    }

    public CanAttemptResponse canAttempt(final String clientIdentity) {
        // An identity with no state is allowed with zero counts, and the lock created just for
        // this lookup is removed again so a check leaves no entry behind.
        cleanupInactive(clientIdentity);
        final ReentrantLock lock = lockIdentity(clientIdentity);
        try {
            final AccessMetadata am = userAccessStates.get(clientIdentity);
            if (am == null) {
                userLocks.remove(clientIdentity, lock);
                return new CanAttemptResponse();
            }

            // Refreshing lastAccess keeps the entry safe from idle eviction.
            am.lastAccess = DateTime.now();

            if (!am.banInProgress) {
                return new CanAttemptResponse(am.attempts.size(), 0, true);
            }

            final DateTime now = DateTime.now();
            final int secondsSinceLast = am.getSecondsSinceLastAttempt(now);
            // Example with the 905-second timeout: a last failure 900 seconds ago gives 5 seconds
            // left and a refusal; at 905 seconds or more the ban lifts, the history is cleared and
            // the entry is dropped.
            if (secondsSinceLast >= getLockoutTimeoutSeconds()) {
                am.banInProgress = false;
                am.attempts.clear();
                cleanupIfDone(clientIdentity, am);
                return new CanAttemptResponse();
            }

            final int secondsLeft = getLockoutTimeoutSeconds() - secondsSinceLast;
            return new CanAttemptResponse(am.attempts.size(), secondsLeft, false);
        } finally {
            lock.unlock();
        }
    }

    public BeginAttemptResponse beginAttempt(final String clientIdentity) {
        cleanupInactive(clientIdentity);
        final ReentrantLock lock = lockIdentity(clientIdentity);
        try {
            // A begun attempt always creates state, so finishAttempt has an entry to close.
            final AccessMetadata am = userAccessStates.computeIfAbsent(clientIdentity, u -> new AccessMetadata());
            am.lastAccess = DateTime.now();

            // A second begin while one is open is refused without touching the flag, so the first
            // caller's finishAttempt still closes it.
            if (am.requestInProgress) {
                return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OTHER_IN_PROGRESS);
            }

            // The flag is set before the ban check, so an ATTEMPT_REACHED response also leaves an
            // open attempt that only finishAttempt clears; until then further begins get
            // OTHER_IN_PROGRESS and idle eviction keeps the entry.
            am.requestInProgress = true;

            if (am.banInProgress) {
                final DateTime now = DateTime.now();
                final int secondsSinceLast = am.getSecondsSinceLastAttempt(now);
                if (secondsSinceLast >= getLockoutTimeoutSeconds()) {
                    am.banInProgress = false;
                    am.attempts.clear();
                    // requestInProgress was just set, so this call never drops the entry here; it
                    // stays until finishAttempt.
                    cleanupIfDone(clientIdentity, am);
                    return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
                }

                final int secondsLeft = getLockoutTimeoutSeconds() - secondsSinceLast;
                return new BeginAttemptResponse(am.attempts.size(), secondsLeft);
            }

            return new BeginAttemptResponse(BeginAttemptResponse.REQUEST_ATTEMPT_RESULT.OK);
        } finally {
            lock.unlock();
        }
    }

    /**
     * With no state, or no open attempt, nothing changes (the second case only logs), so a stray
     * or repeated finish has no effect on the counts.
     */
    public void finishAttempt(final String clientIdentity, final boolean success) {
        cleanupInactive(clientIdentity);
        final ReentrantLock lock = lockIdentity(clientIdentity);
        try {
            final AccessMetadata am = userAccessStates.get(clientIdentity);
            if (am == null) {
                userLocks.remove(clientIdentity, lock);
                return;
            }

            am.lastAccess = DateTime.now();

            if (!am.requestInProgress) {
                alerter.l7debug("services.auth.msp.ignoring.finish.attempt", clientIdentity);
                return;
            }

            am.requestInProgress = false;

            // A success wipes the history and any ban, then drops the identity.
            if (success) {
                am.attempts.clear();
                am.banInProgress = false;
                cleanupIfDone(clientIdentity, am);
                return;
            }

            final DateTime now = DateTime.now();
            // The new failure is appended, then failures more than five whole minutes old are
            // pruned; minutesBetween truncates, so one 5 minutes 59 seconds old still counts.
            // Example: failures at minutes 0, 1, 2, 3 and 4 leave five entries and start a ban.
            am.attempts.add(now);

            final int maxAttempts = 5;
            final int historyPeriod = 5;
            am.attempts.removeIf(dt -> Minutes.minutesBetween(dt, now).getMinutes() > historyPeriod);

            // The ban clock runs from the newest failure, because getSecondsSinceLastAttempt reads
            // the last element and both add and removeIf keep insertion order.
            if (am.attempts.size() >= maxAttempts) {
                am.banInProgress = true;
                alerter.l7warn("services.auth.throttling.msp.ban",
                        clientIdentity, RenderingUtils.prettyMilliseconds(getLockoutTimeoutSeconds() * 1000), am.attempts.size());
            }

            // The list still holds the failure just added, so this call keeps the state after any
            // failure.
            cleanupIfDone(clientIdentity, am);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Evicts an identity idle for more than 15 whole minutes, so truncation means eviction starts
     * at 16. The first check is unlocked; if no lock is mapped, the state is removed directly.
     * Otherwise tryLock avoids blocking, and a busy lock just skips eviction this time. Under the
     * lock the idle time is read again because another thread may have touched the entry, and an
     * entry with an open request is kept.
     */
    private void cleanupInactive(final String clientIdentity) {
        AccessMetadata am = userAccessStates.get(clientIdentity);
        if (am == null) {
            return;
        }

        DateTime now = DateTime.now();
        int idleMinutes = Minutes.minutesBetween(am.lastAccess, now).getMinutes();
        if (idleMinutes <= 15) {
            return;
        }

        ReentrantLock lock = userLocks.get(clientIdentity);
        if (lock == null) {
            userAccessStates.remove(clientIdentity);
            return;
        }

        if (lock.tryLock()) {
            try {
                am = userAccessStates.get(clientIdentity);
                if (am != null) {
                    idleMinutes = Minutes.minutesBetween(am.lastAccess, DateTime.now()).getMinutes();
                    if (idleMinutes > 15 && !am.requestInProgress) {
                        userAccessStates.remove(clientIdentity);
                        userLocks.remove(clientIdentity, lock);
                        alerter.l7debug("services.auth.msp.cleanup.inactive", clientIdentity, idleMinutes);
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Drops the state once nothing is left to track. The lock mapping is removed only by its
     * holder, which every caller here is, so threads waiting in lockIdentity on the old lock retry
     * with a fresh one.
     */
    private void cleanupIfDone(final String clientIdentity, final AccessMetadata am) {
        final boolean done = !am.requestInProgress && !am.banInProgress && am.attempts.isEmpty();
        if (done) {
            userAccessStates.remove(clientIdentity);
            final ReentrantLock lock = userLocks.get(clientIdentity);
            if (lock != null && lock.isHeldByCurrentThread()) {
                userLocks.remove(clientIdentity, lock);
            }
        }
    }

    /**
     * 900 seconds of lockout plus a 5-second grace gives 905 seconds; the ban warning renders
     * 905000 milliseconds.
     */
    private int getLockoutTimeoutSeconds() {
        final int GRACE_PERIOD_SECONDS = 5;
        return 900 + GRACE_PERIOD_SECONDS;
    }

    private static class AccessMetadata {
        /**
         * Failure timestamps, oldest first.
         */
        private final List<DateTime> attempts = new ArrayList<>(10);
        private boolean requestInProgress;
        private boolean banInProgress;
        /**
         * Starts at creation time, so a new entry is not judged idle at once.
         */
        private DateTime lastAccess = DateTime.now();

        /**
         * Returns 0 when no failures are recorded; otherwise seconds from the newest failure to
         * now.
         */
        int getSecondsSinceLastAttempt(final DateTime now) {
            if (this.attempts.isEmpty()) {
                return 0;
            }

            final DateTime last = this.attempts.get(this.attempts.size() - 1);
            return Seconds.secondsBetween(last, now).getSeconds();
        }
    }

    @Getter
    public static class BeginAttemptResponse {
        /**
         * ATTEMPT_REACHED comes only from the two-argument constructor; the other results carry
         * zero counts.
         */
        public enum REQUEST_ATTEMPT_RESULT {
            OK,
            OTHER_IN_PROGRESS,
            ATTEMPT_REACHED
        }

        private final REQUEST_ATTEMPT_RESULT result;
        private final int failedAttempts;
        private final int secondsLeft;

        public BeginAttemptResponse(final int failedAttempts, final int secondsLeft) {
            this.result = REQUEST_ATTEMPT_RESULT.ATTEMPT_REACHED;
            this.failedAttempts = failedAttempts;
            this.secondsLeft = secondsLeft;
        }

        public BeginAttemptResponse(final REQUEST_ATTEMPT_RESULT result) {
            this(result, 0, 0);
        }

        private BeginAttemptResponse(final REQUEST_ATTEMPT_RESULT result, final int failedAttempts, final int secondsLeft) {
            this.result = result;
            this.failedAttempts = failedAttempts;
            this.secondsLeft = secondsLeft;
        }

        /**
         * False for both OTHER_IN_PROGRESS and ATTEMPT_REACHED.
         */
        public boolean isOk() {
            return result == REQUEST_ATTEMPT_RESULT.OK;

        }
    }

    @Getter
    public static class CanAttemptResponse {
        private final boolean isPossible;
        private final int failedAttempts;
        private final int secondsLeft;

        /**
         * Allowed with no failures and no wait; used when an identity has no state or its ban has
         * just lifted.
         */
        public CanAttemptResponse() {
            this(0, 0, true);
        }

        public CanAttemptResponse(final int failedAttempts, final int secondsLeft, final boolean isPossible) {
            this.isPossible = isPossible;
            this.failedAttempts = failedAttempts;
            this.secondsLeft = secondsLeft;
        }
    }
}
