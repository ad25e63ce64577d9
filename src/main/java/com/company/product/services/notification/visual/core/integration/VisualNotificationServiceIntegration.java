package com.company.product.services.notification.visual.core.integration;

import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateRequest;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

/**
 * A part of the product that shows error and running counts on the console's navigation badges.
 * Each integration answers for the area types it covers; the request names the type and the
 * permission the current user needs to see it.
 */
public interface VisualNotificationServiceIntegration {

    /**
     * The console areas that carry a badge.
     */
    enum TYPE {
        JOB,
        BACKUP_REPOSITORY,
        TRANSPORTER,
        TAPE,
        INVENTORY
    }

    /**
     * Whether this integration counts the given area.
     */
    boolean supports(TYPE type);

    /**
     * The error and running counts of the requested area.
     */
    VisualNotificationStateResponse getState(VisualNotificationStateRequest request) throws Exception;
}
