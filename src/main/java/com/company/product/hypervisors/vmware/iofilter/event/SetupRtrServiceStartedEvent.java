package com.company.product.hypervisors.vmware.iofilter.event;

import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.model.AbstractEvent;

/**
 * Setting up the real-time replication service started: the I/O filter is installed, upgraded or
 * removed on the chosen clusters and storage policies are assigned to VMs. The operation uuid
 * ties the start to its completion event and activity.
 */
@EventObject(uuid = "7C2B9E4F1A3D4B6E8F0A1C2D3E4F5B61", id = "setup.rtr.service.started", isTransient = false,
        supportedSeverities = {PlatformEventConstants.SEVERITY.INFO})
public class SetupRtrServiceStartedEvent extends AbstractEvent {

    private final String operationUuid;
    private final IoFilterDeploymentInfoDto deploymentInfo;

    public SetupRtrServiceStartedEvent(String operationUuid, IoFilterDeploymentInfoDto deploymentInfo) {
        this.operationUuid = operationUuid;
        this.deploymentInfo = deploymentInfo;
        setL7Title("event.setup.rtr.service.started.title");
        setL7Description("event.setup.rtr.service.started.text",
                deploymentInfo == null ? 0 : deploymentInfo.getClusterInstallIoFilter().size(),
                deploymentInfo == null ? 0 : deploymentInfo.getClusterUpgradedIoFilter().size(),
                deploymentInfo == null ? 0 : deploymentInfo.getClusterDeletedIoFilter().size());
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public IoFilterDeploymentInfoDto getDeploymentInfo() {
        return deploymentInfo;
    }
}
