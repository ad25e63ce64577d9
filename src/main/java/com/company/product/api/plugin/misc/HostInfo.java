package com.company.product.api.plugin.misc;

import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A host a plugin connects to: its name, address and port, whether the transporter resolves its name, and the transporter through which it is reached.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class HostInfo {

	private String name;

	private String host;

	private Integer port;

	private boolean useRemoteHostnameResolution;

	private TransporterHostInfo proxyHostInfo;

	public HostInfo(final String name, final String host, final Integer port, final boolean useRemoteHostnameResolution, final TransporterHostInfo proxyHostInfo) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.useRemoteHostnameResolution = useRemoteHostnameResolution;
		this.proxyHostInfo = proxyHostInfo;
	}
}
