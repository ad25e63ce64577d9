/*
 * Holds the proxy transporter through which another transporter is reached: address and port, key,
 * fingerprint, uuid, a direct-connect flag and an internal port. TransporterHostInfo and
 * Credential both embed it.
 */
package com.company.product.api.plugin.features.transporter.model;

import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The transporter through which another transporter (behind NAT) is reached.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TransporterHostProxyInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String proxyHost;

	private Integer proxyPort;

	private String key;

	private String fingerprint;

	private String uuid;

	private boolean activeDirectConnect;

	private Integer internalPort;

	/**
	 * Sets all seven fields in declared order; proxyHost, key, fingerprint and uuid are all
	 * Strings, so swapped arguments still compile.
	 */
	public TransporterHostProxyInfo(final String proxyHost, final Integer proxyPort, final String key, final String fingerprint, final String uuid, final boolean activeDirectConnect, final Integer internalPort) {
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
		this.internalPort = internalPort;
	}
}
