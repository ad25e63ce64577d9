package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Config of VM vmId on node.
 */
@Getter
@AllArgsConstructor
public class GetVirtualMachineConfigRequest {
	private final String node;
	private final Long vmId;
}
