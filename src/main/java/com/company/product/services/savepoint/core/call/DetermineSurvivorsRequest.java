/*
 * Gathers the inputs for deciding which savepoints remain after retention: time-keyed candidates,
 * per-period keep counts, overall and immutable limits, and the target with its timezone. Chained
 * setters return this, so a request can be built in one expression.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Class holds information to determine what savepoints remains after retention applied.
 */
@Data
@Accessors(chain = true)
public class DetermineSurvivorsRequest {

    private String targetTimezoneId;
    /**
     * Keyed by time, so two candidates with an equal DateTime key cannot both be held.
     */
    private Map<DateTime, Savepoint> candidates;
    private Integer maxSavepointCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableCount;
    private boolean hasIncrementalSavepointType;
    private Identifiable targetItem;
    private boolean backupToTape;
    private DateTime applyRetentionFrom;

}
