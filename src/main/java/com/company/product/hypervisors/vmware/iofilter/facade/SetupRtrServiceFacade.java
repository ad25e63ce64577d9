/*
 * Exposes the real-time replication setup operations as a remoting API. Each method is open to the
 * master tenant and requires the PERMISSION_MANAGE_TRANSPORTERS authority through Spring Security.
 * Each hands its arguments unchanged to IoFilterDeploymentService, which does all the work.
 */
package com.company.product.hypervisors.vmware.iofilter.facade;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagement;
import com.company.product.api.hypervisors.vmware.iofilter.SetupRtrServiceManagementException;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.hypervisors.vmware.iofilter.service.IoFilterDeploymentService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(SetupRtrServiceManagement.class)
public class SetupRtrServiceFacade implements SetupRtrServiceManagement {

    /**
     * Injected by Spring; every method below relies on it, and the facade keeps no state of its
     * own.
     */
    @Autowired
    private IoFilterDeploymentService ioFilterDeploymentService;

    /**
     * Exceptions from the service pass straight through to the remote caller.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public List<ClusterNodeDto> getClustersInstalledProductIoFilter() throws SetupRtrServiceManagementException {
        return ioFilterDeploymentService.getClustersInstalledProductIoFilter();
    }

    /**
     * The cluster id array reaches the service as is, so handling of an empty or null array is up
     * to the service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public List<VirtualMachineNodeDto> getVmsAssignedProductStoragePolicy(final String[] clusterVids) throws SetupRtrServiceManagementException {
       return ioFilterDeploymentService.getVmsAssignedProductStoragePolicy(clusterVids);
    }

    /**
     * Starts the setup described by the DTO; the facade always passes false as the second
     * argument, so remote callers cannot choose that flag.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public void setupRealtimeReplicationService(final IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto) throws SetupRtrServiceManagementException {

        ioFilterDeploymentService.setupRealtimeReplicationService(ioFilterDeploymentInfoDto, false);
    }

    /**
     * Returns the service's report text for one setup activity id; unlike the other methods it
     * declares no checked exception.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_TRANSPORTERS")
    public String getRealtimeReplicationServiceSetupInfo(final Long activitySetupRtrServiceId) {
        return ioFilterDeploymentService.getReportSettingUpRealtimeReplication(activitySetupRtrServiceId);
    }
}
