/*
 * Holds a node's network entries in a list that starts empty, not null.
 */
package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of GET /nodes/{node}/network.
 */
@Getter
@Setter
public class GetNetworksResponse {
	private List<NetWork> netWorks = new ArrayList<>();
}
