/*
 * Serializable connection details for a Proxmox VE host, with an optional proxy transporter that
 * only the setter fills, because the five-argument constructor leaves it null.
 */
package com.company.product.api.plugin.plugins.proxmox.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * How to reach a Proxmox VE host.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ProxmoxHypervisorHostInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String host;

	private Integer port;

	private String username;

	private String password;

	private TransporterHostInfo proxyHostInfo;

	public ProxmoxHypervisorHostInfo(final String name, final String host, final Integer port, final String username, final String password) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	@Override
	public String toString() {
		// Written by hand, so Lombok does not generate toString. It leaves out password and
		// proxyHostInfo, and a new field appears here only if it is added to this line.
		return "ProxmoxHypervisorHostInfo{name=" + name + ", host=" + host + ", port=" + port + ", username=" + username + '}';
	}
}
