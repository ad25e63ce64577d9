package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A VM snapshot (GET /nodes/{node}/qemu/{vmid}/snapshot). The list also holds the pseudo entry
 * "current", the running state.
 */
@Getter
@Setter
@ToString
public class Snapshot {
	public static final String CURRENT = "current";

	private String name;
	private String description;
	private String parent;
	/** Creation time, seconds since the epoch. */
	private Long snaptime;
	private Integer vmstate;
}
