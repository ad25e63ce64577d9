package com.company.product.api.hypervisors.vmware.iofilter.dto;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * What the "Set up real-time replication service" page asks for: clusters to install, upgrade or
 * remove the I/O filter on, and VMs to assign or unassign the product's storage policy (with the
 * VMs that already have it).
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class IoFilterDeploymentInfoDto {

    private List<ClusterNodeDto> clusterInstallIoFilter = new ArrayList<>();
    private List<ClusterNodeDto> clusterUpgradedIoFilter = new ArrayList<>();
    private List<ClusterNodeDto> clusterDeletedIoFilter = new ArrayList<>();
    private List<VirtualMachineNodeDto> virtualMachineAssignProductStoragePolicy = new ArrayList<>();
    private List<VirtualMachineNodeDto> virtualMachineAssignedProductStoragePolicy = new ArrayList<>();
    private List<VirtualMachineNodeDto> virtualMachineUnAssignProductStoragePolicy = new ArrayList<>();
}
