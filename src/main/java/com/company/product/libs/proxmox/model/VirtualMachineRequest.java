package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Names VM vmId on node.
 */
@Getter
@AllArgsConstructor
public class VirtualMachineRequest {
	private final String node;
	private final String vmId;
}
