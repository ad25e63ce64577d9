package com.company.product.api.hypervisors.vmware.iofilter;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.iofilter.dto.IoFilterDeploymentInfoDto;

import java.util.List;

/**
 * The "Set up real-time replication service" page: clusters with the product's I/O filter, VMs
 * with the product's storage policy, starting a setup and reading its report.
 */
public interface SetupRtrServiceManagement {

    List<ClusterNodeDto> getClustersInstalledProductIoFilter() throws SetupRtrServiceManagementException;

    List<VirtualMachineNodeDto> getVmsAssignedProductStoragePolicy(String[] clusterVids) throws SetupRtrServiceManagementException;

    void setupRealtimeReplicationService(IoFilterDeploymentInfoDto ioFilterDeploymentInfoDto) throws SetupRtrServiceManagementException;

    /**
     * The text report of a setup run, by its activity id.
     */
    String getRealtimeReplicationServiceSetupInfo(Long activitySetupRtrServiceId);
}
