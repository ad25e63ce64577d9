package com.company.product.hypervisors.shared.vmware.event;

import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;

/**
 * A guest script could not run because VMware Tools in the VM are not running or not current.
 */
@EventObject(uuid = "2E4006584C162DD9FC5E0E92FDC172B0", id = "error107", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO, PlatformEventConstants.SEVERITY.WARNING, PlatformEventConstants.SEVERITY.ERROR})
public class EventError107 extends AbstractEvent {

    public EventError107(String displayName, String vmName, String toolsRunningStatus, String toolsVersionStatus) {
        setL7Title("notification.error107.title", displayName, vmName);
        setL7Description("notification.error107.text", displayName, vmName, toolsRunningStatus, toolsVersionStatus);
    }
}
