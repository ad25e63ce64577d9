package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A resource pool (GET /pools).
 */
@Getter
@Setter
@ToString
public class Pool {
	private String poolid;
	private String comment;
}
