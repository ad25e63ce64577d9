package com.company.product.services.activity.core;

/**
 * Constants of the activity service.
 */
public final class ActivityConstants {

    private ActivityConstants() {
    }

    /**
     * Why running activities are stopped: by a user, for a switch of the product database, or for
     * maintenance. Each maps to a stop reason of the job run (see ActivityJobRunService).
     */
    public enum STOP_REASON {
        MANUAL, SWITCH, MAINTENANCE
    }
}
