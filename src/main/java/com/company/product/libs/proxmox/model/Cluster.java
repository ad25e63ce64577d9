package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of GET /cluster/status: type "cluster" describes the cluster itself, type "node"
 * each member node.
 */
@Getter
@Setter
@ToString
public class Cluster {
	private String id;
	private String name;
	private String type;
	private Integer nodes;
	private Integer quorate;
	private Integer version;
	/** A node's address (node entries only). */
	private String ip;
}
