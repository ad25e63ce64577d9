/*
 * Carries a node's status with CPU details nested; Lombok supplies accessors and toString.
 */
package com.company.product.libs.proxmox.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Answer of GET /nodes/{node}/status.
 */
@Getter
@Setter
@ToString
public class GetNodeStatusResponse {
	private CpuInfo cpuInfo;
	private String pveversion;
	private String kversion;
	private Long uptime;

	@Getter
	@Setter
	@ToString
	public static class CpuInfo {
		/**
		 * Boxed counts stay null until set; the speed mhz is held as a String.
		 */
		private Long sockets;
		private Long cores;
		private Long cpus;
		private String model;
		private String mhz;
	}
}
