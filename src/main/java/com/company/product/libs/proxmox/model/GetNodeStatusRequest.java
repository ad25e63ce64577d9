package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Names the node the request is about.
 */
@Getter
@AllArgsConstructor
public class GetNodeStatusRequest {
	private final String node;
}
