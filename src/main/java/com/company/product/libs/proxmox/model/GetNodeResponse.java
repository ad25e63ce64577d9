package com.company.product.libs.proxmox.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One node found by GetNodeRequest.
 */
@Getter
@AllArgsConstructor
public class GetNodeResponse {
	private final Node node;
}
