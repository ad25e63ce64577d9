package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of GET /nodes/{node}/version (or /version).
 */
@Getter
@Setter
@ToString
public class GetVersionResponse {
	private String version;
	private String release;
	private String repoid;
}
