package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import org.joda.time.DateTime;

/**
 * Shared calibration-retry wrapper for tape operations.
 *
 * <p>An operation that fails with {@code TAPE_UNDER_CALIBRATION} is retried until a wall-clock
 * deadline. <em>Only</em> {@code TAPE_UNDER_CALIBRATION} is retried. Any other error, a stop
 * signal, or a deadline overrun rethrows the original {@link TapeException} unchanged.
 *
 * <p>The deadline and poll interval are plain int seconds, and the sleep is an injected
 * {@link Sleeper} so the poll loop can be swapped out in unit tests.
 */
public final class TapeCalibrationRetry {

    /**
     * Private constructor, so the class is used only through its static helpers and never
     * instantiated.
     */
    private TapeCalibrationRetry() {
    }

    /**
     * Runs an init operation, retrying only while it reports {@code TAPE_UNDER_CALIBRATION}.
     *
     * @param init the call to attempt; rethrown unless it is {@code TAPE_UNDER_CALIBRATION}
     * @param stopListener stop signal; a stopped job rethrows rather than retrying, or null
     * @param timeoutSec wall-clock deadline in seconds that caps total retry time
     * @param pollSec poll interval in seconds between attempts
     * @param onCalibrating called before each retry sleep, or null to skip
     * @param sleeper the sleep strategy for the poll interval
     */
    public static void initWithCalibrationRetry(
            final InitInvoker init,
            final StopListener stopListener,
            final int timeoutSec,
            final int pollSec,
            final Runnable onCalibrating,
            final Sleeper sleeper) throws TapeException {
        // Same behaviour as runWithCalibrationRetry with the same arguments.
        runWithCalibrationRetry(init, stopListener, timeoutSec, pollSec, onCalibrating, sleeper);
    }

    /**
     * Invokes {@code operation}; while it throws {@code TAPE_UNDER_CALIBRATION}, and the job is not
     * stopped and the deadline has not elapsed, sleep (after the callback) and retry. Any other
     * exception, or a retryable one that exhausts the budget, is rethrown.
     *
     * <p>The timeout is a wall-clock {@link DatetimeUtils#getCurrentDatetime()}-based deadline so it
     * caps total retry time regardless of per-attempt cost.
     */
    public static void runWithCalibrationRetry(
            final InitInvoker operation,
            final StopListener stopListener,
            final int timeoutSec,
            final int pollSec,
            final Runnable onCalibrating,
            final Sleeper sleeper) throws TapeException {
        // Adapts the void invoker to the generic loop. The null result is discarded, so both share
        // one retry and rethrow path.
        executeWithCalibrationRetry(() -> {
            operation.invoke();
            return null;
        }, stopListener, timeoutSec, pollSec, onCalibrating, sleeper);
    }

    /**
     * Generic poll-loop that returns a value. Invokes {@code operation}; while it throws
     * {@code TAPE_UNDER_CALIBRATION}, and the job is not stopped and the deadline has not elapsed,
     * sleep (after the callback) and retry. Any other exception, or a retryable one that exhausts the
     * budget, is rethrown.
     */
    public static <T> T executeWithCalibrationRetry(
            final ResultInvoker<T> operation,
            final StopListener stopListener,
            final int timeoutSec,
            final int pollSec,
            final Runnable onCalibrating,
            final Sleeper sleeper) throws TapeException {
        // The deadline is fixed once, before the first attempt, so time spent inside the operation
        // counts against the budget. With timeoutSec 0 or less, the first calibration failure is
        // rethrown with no retry.
        final DateTime deadline = DatetimeUtils.getCurrentDatetime().plusSeconds(timeoutSec);

        while (true) {
            try {
                return operation.invoke();
            } catch (final TapeException te) {
                // A null stopListener means this loop never sees the job as stopped.
                final boolean stopped = stopListener != null && stopListener.isStopped();
                // Only this one reason is retryable. Every other reason falls through to the
                // rethrow below.
                final boolean calibrating = TapeConstants.REASON.TAPE_UNDER_CALIBRATION == te.getReason();
                if (!calibrating || stopped || !DatetimeUtils.getCurrentDatetime().isBefore(deadline)) {
                    // not a calibration wait, the job was stopped, or the wall-clock deadline
                    // elapsed — surface the error unchanged
                    throw te;
                }

                // notify the caller before waiting
                if (onCalibrating != null) {
                    // Runs before every wait but never before the first attempt. A runtime
                    // exception from the callback escapes the loop.
                    onCalibrating.run();
                }

                try {
                    // Casting to long before multiplying keeps large poll values from overflowing
                    // int. For example, pollSec 5 gives 5000 ms.
                    sleeper.sleep((long) pollSec * 1000L);
                } catch (final InterruptedException ie) {
                    // Restores the interrupt flag for the caller. The calibration exception, not
                    // the InterruptedException, is what escapes.
                    Thread.currentThread().interrupt();
                    throw te;
                }

                // re-check after the wait; loop and re-attempt unless stopped or the deadline elapsed
                final boolean stoppedAfterWait = stopListener != null && stopListener.isStopped();
                // With timeoutSec 10 and pollSec 15, one wait passes the deadline and the
                // exception is rethrown without a second attempt.
                final boolean timedOutAfterWait = !DatetimeUtils.getCurrentDatetime().isBefore(deadline);
                if (stoppedAfterWait || timedOutAfterWait) {
                    throw te;
                }
            }
        }
    }

    /** A unit of work whose only outcome is success or a {@link TapeException}. */
    @FunctionalInterface
    public interface InitInvoker {

        /**
         * @throws TapeException the driver failure to inspect for {@code TAPE_UNDER_CALIBRATION}
         */
        void invoke() throws TapeException;
    }

    /** A unit of work that returns a value or a {@link TapeException}. */
    @FunctionalInterface
    public interface ResultInvoker<T> {

        /**
         * @throws TapeException the driver failure to inspect for {@code TAPE_UNDER_CALIBRATION}
         */
        T invoke() throws TapeException;
    }

    /** Injectable sleep strategy for the poll interval. */
    @FunctionalInterface
    public interface Sleeper {

        /**
         * @param millis milliseconds to sleep
         * @throws InterruptedException if the sleep is interrupted (the caller restores the flag)
         */
        void sleep(long millis) throws InterruptedException;
    }

}
