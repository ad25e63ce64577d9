/*
 * Priority for a bandwidth request that orders requests by timestamp first and by index as a
 * tie-break. Instances are made only through the static factory.
 */
package com.company.product.services.job.run.processing.action.jobObject.bandwidth;

import com.company.product.services.bandwidth.core.call.RequestPriority;

import org.joda.time.DateTime;

public class JobObjectRequestPriority implements RequestPriority {

    private final Integer index;
    private final DateTime timestamp;

    /**
     * Takes the timestamp first and the index second, the same order the comparison uses.
     */
    public static JobObjectRequestPriority of(DateTime timestamp, Integer index) {
        return new JobObjectRequestPriority(timestamp, index);
    }

    private JobObjectRequestPriority(DateTime timestamp, Integer index) {
        this.index = index;
        this.timestamp = timestamp;
    }

    @Override
    public DateTime getTimestamp() {
        return timestamp;
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public int compareTo(RequestPriority other) {
        // An earlier timestamp compares as less, whatever the indexes.
        int timestampCompare = getTimestamp().compareTo(other.getTimestamp());
        if (timestampCompare != 0) return timestampCompare;
        // Reached only on equal timestamps: indexes 1 and 2 give a negative result, so index 1
        // ranks first.
        return getIndex().compareTo(other.getIndex());
    }

    @Override
    public String toString() {
        return "JobObjectRequestPriority{" +
               "index=" + index +
               ", timestamp=" + timestamp +
               '}';
    }
}
