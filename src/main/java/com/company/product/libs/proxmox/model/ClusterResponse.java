package com.company.product.libs.proxmox.model;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of GET /cluster/status. A stand-alone server lists only its node entry, so the cluster
 * entry is then null.
 */
@Getter
@Setter
@ToString
public class ClusterResponse {
	private Cluster cluster;
	private List<Cluster> nodes = new ArrayList<>();
}
