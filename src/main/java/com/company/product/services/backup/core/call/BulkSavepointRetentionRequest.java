package com.company.product.services.backup.core.call;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Parameters of a bulk savepoint retention run.
 */
@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class BulkSavepointRetentionRequest {

    /**
     * Lombok equality and toString include the callback fields, and lambdas compare by reference,
     * so two requests with separate lambdas are never equal.
     */
    private List<Long> savepointIds;

    private Savepoint.PROTECTED_POLICY protectedPolicy;

    private DateTime expired;

    /** Number of savepoints to keep. */
    private Integer keepCount;

    /**
     * What {@link #keepCount} counts.
     */
    private ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE keepType;

    /** Skip the bulk-delete size limit. */
    private boolean skipSizeLimit;

    /**
     * Polled to check whether a stop was requested.
     */
    private BooleanSupplier shouldStop;

    /**
     * The {@code REPOSITORY_RESULT} codes treated as fatal.
     */
    private Set<REPOSITORY_RESULT> fatalResults;

    /** Progress callback. */
    private Consumer<SavepointRetentionResult> onProgress;

    private boolean abortOnDirectorFailure;

    /**
     * The {@code REPOSITORY_RESULT} codes that feed the escalation tracker.
     */
    private Set<REPOSITORY_RESULT> escalatingResults;

    private SavepointRetentionEscalationTracker escalationTracker;

    /**
     * True when a stop was requested. Null-safe: no {@link #shouldStop} = never stopped.
     */
    public boolean isStopRequested() {
        return shouldStop != null && shouldStop.getAsBoolean();
    }

    /**
     * Emit one progress entry. No-op when there is no {@link #onProgress}.
     */
    public void notifyProgress(SavepointRetentionResult result) {
        if (onProgress != null) {
            // Runs on the caller's thread; an exception from the callback propagates out of
            // notifyProgress.
            onProgress.accept(result);
        }
    }

    /**
     * True when {@code result} is one of the {@link #fatalResults}.
     */
    public boolean isFatal(REPOSITORY_RESULT result) {
        // A null fatalResults set means no result is fatal.
        return result != null && fatalResults != null && fatalResults.contains(result);
    }

    /**
     * True when {@code result} is one of the {@link #escalatingResults} and an
     * {@link #escalationTracker} is set.
     */
    public boolean isEscalating(REPOSITORY_RESULT result) {
        // Without a tracker nothing escalates, even when the result is listed in
        // escalatingResults.
        return result != null && escalatingResults != null && escalationTracker != null
                && escalatingResults.contains(result);
    }
}
