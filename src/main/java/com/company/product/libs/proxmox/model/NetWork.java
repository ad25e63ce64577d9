package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A network interface of a node (GET /nodes/{node}/network): bridge, bond, eth...
 */
@Getter
@Setter
@ToString
public class NetWork {
	private String iface;
	private String type;
	private String address;
	private String netmask;
	private String cidr;
	private String gateway;
	private Integer active;
	private String comments;
}
