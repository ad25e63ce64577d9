/*
 * Gathers what is needed to connect to a transporter: address and ports, identity, keys,
 * certificate, logging level and a proxy transporter. Lombok generates accessors and equality, but
 * toString is written by hand.
 */
package com.company.product.api.plugin.features.transporter.model;

import com.company.product.api.plugin.features.transporter.TransporterConstants;
import java.io.Serializable;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * How to reach a transporter: address, port, identity and keys.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TransporterHostInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String uuid;

	private String name;

	private String host;

	private Integer port;

	private String key;

	private String keyPrevious;

	private String fingerprint;

	private String certificate;

	/**
	 * Lombok's equals and hashCode compare this array by content, not by reference.
	 */
	private byte[] presharedKey;

	private TransporterConstants.LOGGING_LEVEL loggingLevel;

	private TransporterHostProxyInfo transporterHostProxyInfo;

	private boolean useRemoteHostnameResolution;

	private boolean activeDirectConnect;

	private Integer internalPort;

	/**
	 * Sets only host and port; every other field keeps its default of null or false.
	 */
	public TransporterHostInfo(final String host, final Integer port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String toString() {
		// Prints only uuid, name, host, port, fingerprint and the proxy; key, keyPrevious,
		// certificate and presharedKey are left out.
		return "TransporterHostInfo{uuid=" + uuid + ", name=" + name + ", host=" + host + ", port=" + port
				+ ", fingerprint=" + fingerprint + ", proxy=" + transporterHostProxyInfo + '}';
	}
}
