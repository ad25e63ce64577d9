/*
 * Records the end of a real-time replication service setup run. It carries the operation uuid and
 * the final activity status, and the status is also the only argument passed to the localized
 * description text. The annotation makes the event persistent and allows only the INFO and ERROR
 * severities.
 */
package com.company.product.hypervisors.vmware.iofilter.event;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Setting up the real-time replication service ended, COMPLETED or FAILED.
 */
@EventObject(uuid = "7C2B9E4F1A3D4B6E8F0A1C2D3E4F5B62", id = "setup.rtr.service.completed", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.ERROR})
public class SetupRtrServiceCompletedEvent extends AbstractEvent {

    private final String operationUuid;
    private final Activity.STATUS status;

    public SetupRtrServiceCompletedEvent(String operationUuid, Activity.STATUS status) {
        this.operationUuid = operationUuid;
        this.status = status;
        setL7Title("event.setup.rtr.service.completed.title");
        setL7Description("event.setup.rtr.service.completed.text", status);
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public Activity.STATUS getStatus() {
        return status;
    }
}
