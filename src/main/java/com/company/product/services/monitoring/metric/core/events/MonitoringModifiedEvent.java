package com.company.product.services.monitoring.metric.core.events;

import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * The set of monitored items was changed (items added to or removed from the monitoring).
 */
@EventObject(uuid = "6263316A288C40D78445D4ACDF2BBAD8", id = "monitoring.modified", isTransient = false, supportedSeverities = {
        PlatformEventConstants.SEVERITY.INFO})
public class MonitoringModifiedEvent extends AbstractMonitoringEvent {

    public MonitoringModifiedEvent() {
        super();
        setL7Title("monitoring.event.modified.title");
        setL7Description("monitoring.event.modified.text");
    }
}
