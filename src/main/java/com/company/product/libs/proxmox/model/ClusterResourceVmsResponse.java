package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of GET /cluster/resources?type=vm: the QEMU VMs of every node with their owner node.
 */
@Getter
@Setter
public class ClusterResourceVmsResponse {
	private List<VirtualMachineConfig> clusterVMs = new ArrayList<>();
}
