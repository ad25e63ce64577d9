package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A Proxmox VE node as listed by GET /nodes (and /cluster/resources?type=node).
 */
@Getter
@Setter
@ToString
public class Node {
	/** Resource id, e.g. "node/pve1". */
	private String id;
	/** Node name, also the node id in every node path. */
	private String node;
	/** online, offline or unknown. */
	private String status;
	private long maxmem;
	private int maxcpu;
	private long mem;
	private double cpu;
	private long uptime;
}
