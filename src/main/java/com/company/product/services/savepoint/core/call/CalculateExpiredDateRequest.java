/*
 * Input for calculateExpirationDate: savepoints keyed by timestamp plus one count per retention
 * unit, where a null count skips that unit.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CalculateExpiredDateRequest {
    private Map<DateTime, Savepoint> savepointMap;
    private Integer days;
    private Integer weeks;
    private Integer months;
    private Integer years;
    /**
     * When true, weekly, monthly and yearly picks must be full savepoints, and in every bucket a
     * full savepoint beats a later incremental one.
     */
    private boolean hasFullIncrementalSavepoint;

    @Override
    public String toString() {
        return "CalculateExpiredDateRequest{, days=" + days + ", weeks=" + weeks + ", months=" + months + ", years="
                + years + ", hasFullIncrementalSavepoint=" + hasFullIncrementalSavepoint + "}";
    }
}
