/*
 * Connection details for one VMware host: name, address, port, credentials, certificate
 * thumbprint, a free ESXi flag and an optional proxy transporter. It is Serializable. Its toString
 * is hand-written and overrides the one Lombok would generate.
 */
package com.company.product.api.plugin.plugins.vmware.common;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * How to reach a vCenter or ESXi host.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class VmwareHypervisorHostInfo implements Serializable {

	/**
	 * A fixed serial version keeps serialized copies readable while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String name;

	private String host;

	/**
	 * Boxed, so it can be null when no port was given.
	 */
	private Integer port;

	private String username;

	private String password;

	private String thumbprint;

	/**
	 * False with the no-argument and five-argument constructors until it is set.
	 */
	private boolean freeEsx;

	private TransporterHostInfo proxyHostInfo;

	public VmwareHypervisorHostInfo(final String name, final String host, final Integer port, final String username, final String password) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	@Override
	public String toString() {
		// Leaves out password, thumbprint, freeEsx and proxy, so strings built from this object
		// never show the password.
		return "VmwareHypervisorHostInfo{name=" + name + ", host=" + host + ", port=" + port + ", username=" + username + '}';
	}
}
