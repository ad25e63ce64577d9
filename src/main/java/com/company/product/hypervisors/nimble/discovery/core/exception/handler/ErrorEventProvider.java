package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.state.Alert;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Turns one kind of refresh failure of an HPE Nimble array into what the user sees: an alarm, or
 * an alert on the item (for the console's add/edit).
 */
public interface ErrorEventProvider {

    Alert createAlert(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable);

    AbstractEvent createAlarm(HpeNimbleDiscoveryItem discoveryItem, Throwable throwable);
}
