package com.company.product.services.autoupdate.core.integration;

import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Told about a scheduled operation that could not run while the product was being updated; the
 * event describes it.
 */
public interface HandleScheduleConflictCallback {

    void handle(AbstractEvent event);
}
