/*
 * Carries the result of deciding which timestamps survive retention: the survivors, the timestamps
 * grouped by each retention policy used, the reference point and time zone, a map from timestamp
 * to timestamp and a separate timestamp set. Every field is final and set once by the constructor,
 * so Lombok's @Data adds getters, equals, hashCode and toString but no setters.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.util.RetentionPolicy;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Data
public class DetermineSurvivorsResponse {
    private final DateTime referencePoint;
    private final DateTimeZone timeZone;
    private final Collection<DateTime> survivors;
    private final Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies;
    private final Map<DateTime, DateTime> expiredMap;
    private final Set<DateTime> neverExpiredList;

    /**
     * Parameters run in a different order from the fields, with survivors and policies first and
     * the reference point and zone after, so callers must follow this signature. The collections
     * are stored as given, not copied.
     */
    public DetermineSurvivorsResponse(
            Collection<DateTime> survivors,
            Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies,
            DateTime referencePoint,
            DateTimeZone timeZone,
            Map<DateTime, DateTime> expiredMap,
            Set<DateTime> neverExpiredList) {
        this.survivors = survivors;
        this.referencePoint = referencePoint;
        this.usedRetentionPolicies = usedRetentionPolicies;
        this.timeZone = timeZone;
        this.expiredMap = expiredMap;
        this.neverExpiredList = neverExpiredList;
    }
}
