/*
 * Three named durations in milliseconds, read through getTimeReset: 20 seconds for
 * GET_SOURCE_STATUS and GET_JOURNAL_SERVICE, and 10 minutes for SET_CONFIG.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions;

public enum ConfigTimeReset {
    GET_SOURCE_STATUS(20 * 1000L),
    SET_CONFIG(10 * 60 * 1000L),
    GET_JOURNAL_SERVICE(20 * 1000);

    long timeReset;

    ConfigTimeReset(final long timeReset)  {
        this.timeReset = timeReset;
    }

    public long getTimeReset() {
        return timeReset;
    }
}
