/*
 * Serializable connection details, built either empty or from all five values by the constructor,
 * with chained setters from Lombok.
 */
package com.company.product.api.plugin.plugins.vcloud.common;

import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * How to reach the vCenter behind a Cloud Director.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class VcloudHypervisorHostInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String host;

	private Integer port;

	private String username;

	private String password;

	public VcloudHypervisorHostInfo(final String name, final String host, final Integer port, final String username, final String password) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
	}

	@Override
	public String toString() {
		// Overrides the toString that Lombok would generate; it leaves out the password, and a new
		// field shows here only if it is added by hand.
		return "VcloudHypervisorHostInfo{name=" + name + ", host=" + host + ", port=" + port + ", username=" + username + '}';
	}
}
