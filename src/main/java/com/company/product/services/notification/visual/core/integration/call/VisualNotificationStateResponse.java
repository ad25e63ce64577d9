/*
 * Mutable pair of error and running counts for one notification group, with a no-argument
 * constructor and fluent setters that return this so calls can be chained. Both counts start at
 * zero until set, and toString prints both.
 */
package com.company.product.services.notification.visual.core.integration.call;

/**
 * Visual Notification State Response.
 */
public class VisualNotificationStateResponse {
    private int errorCount;
    private int runningCount;

    public VisualNotificationStateResponse() {

    }

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Returns this rather than void, so a call such as new
     * VisualNotificationStateResponse().setErrorCount(3).setRunningCount(1) builds a filled
     * instance in one expression.
     */
    public VisualNotificationStateResponse setErrorCount(int errorCount) {
        this.errorCount = errorCount;
        return this;
    }

    public int getRunningCount() {
        return runningCount;
    }

    public VisualNotificationStateResponse setRunningCount(int runningCount) {
        this.runningCount = runningCount;
        return this;
    }

    @Override
    public java.lang.String toString() {
        return "VisualNotificationStateResponse{"
               + "errorCount=" + errorCount
               + ", runningCount=" + runningCount
               + '}';
    }
}
