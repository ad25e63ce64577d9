package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The VM config with its current status.
 */
@Getter
@AllArgsConstructor
public class GetVirtualMachineConfigResponse {
	private final VirtualMachineConfig vmConfig;
}
