package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A storage as seen by a node (GET /nodes/{node}/storage).
 */
@Getter
@Setter
@ToString
public class Storage {
	private String storage;
	private String type;
	/** Comma separated content types, e.g. "images,rootdir". */
	private String content;
	private Long total;
	private Long used;
	private Long avail;
	private Integer active;
	private Integer enabled;
	private Integer shared;
}
