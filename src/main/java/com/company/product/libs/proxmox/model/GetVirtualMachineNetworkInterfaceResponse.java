/*
 * Holds the guest's network interfaces as read by the agent, in a list starting empty.
 */
package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of GET /nodes/{node}/qemu/{vmid}/agent/network-get-interfaces.
 */
@Getter
@Setter
public class GetVirtualMachineNetworkInterfaceResponse {
	private List<NetworkInterface> networkInterfaces = new ArrayList<>();
}
