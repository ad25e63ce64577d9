package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Guest network interfaces of VM vmId on node, read through the QEMU guest agent.
 */
@Getter
@AllArgsConstructor
public class GetVirtualMachineNetworkInterfaceRequest {
	private final String node;
	private final Long vmId;
}
