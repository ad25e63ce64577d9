package com.company.product.libs.proxmox.service.connection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Status line and body of one Proxmox API answer. Proxmox explains errors in the status line
 * reason, e.g. "500 QEMU guest agent is not running".
 */
@Getter
@AllArgsConstructor
@ToString
public class ProxmoxHttpResponse {
	private final int statusCode;
	private final String reason;
	private final String body;
}
