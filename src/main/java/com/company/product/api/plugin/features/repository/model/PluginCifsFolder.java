/*
 * Network folder reached over CIFS, carrying the account that opens the share beside the inherited
 * address.
 */
package com.company.product.api.plugin.features.repository.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A CIFS (SMB) share with the account that opens it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class PluginCifsFolder extends PluginNetworkFolder {

	private String username;

	private String password;

	private String domain;

	/**
	 * Sets the address through the inherited setter, since the base field is private.
	 */
	public PluginCifsFolder(final String address, final String username, final String password, final String domain) {
		setAddress(address);
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	/**
	 * Prints address, username and domain and leaves out the password; this method takes the place
	 * of the one the ToString annotation would generate.
	 */
	@Override
	public String toString() {
		return "PluginCifsFolder{address=" + getAddress() + ", username=" + username + ", domain=" + domain + '}';
	}
}
