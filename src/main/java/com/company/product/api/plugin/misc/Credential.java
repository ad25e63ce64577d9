package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * An account for hosts a plugin connects to: its hosts, user name and password or private key, and the transporter through which the hosts are reached.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class Credential {

	private List<String> hosts;

	private String username;

	private String password;

	private String privateKey;

	private TransporterHostProxyInfo transporterHostProxyInfo;

	public Credential(final List<String> hosts, final String username, final String password) {
		this.hosts = hosts;
		this.username = username;
		this.password = password;
	}

	@Override
	public String toString() {
		return "Credential{hosts=" + hosts + ", username=" + username + ", proxy=" + transporterHostProxyInfo + '}';
	}
}
