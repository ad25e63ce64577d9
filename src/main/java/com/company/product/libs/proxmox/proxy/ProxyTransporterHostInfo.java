/*
 * Holds the connection details of a transporter host in final fields. The byte-array constructor
 * turns key and fingerprint into hex text and delegates to the String constructor, so both forms
 * end up stored the same way.
 */
package com.company.product.libs.proxmox.proxy;

import java.util.HexFormat;

import lombok.Getter;
import lombok.ToString;

/**
 * Transporter through which the Proxmox server is reached (proxy transporter of a discovery item).
 * Key and fingerprint are kept as hex text.
 */
@Getter
@ToString(exclude = "key")
public class ProxyTransporterHostInfo {

	private final String host;
	private final Integer port;
	private final String key;
	private final String fingerprint;
	private final String uuid;
	private final boolean activeDirectConnect;
	private final Integer internalPort;

	public ProxyTransporterHostInfo(String host, Integer port, String key, String fingerprint, String uuid,
			boolean activeDirectConnect, Integer internalPort) {
		this.host = host;
		this.port = port;
		this.key = key;
		this.fingerprint = fingerprint;
		this.uuid = uuid;
		this.activeDirectConnect = activeDirectConnect;
		this.internalPort = internalPort;
	}

	public ProxyTransporterHostInfo(String host, Integer port, byte[] key, byte[] fingerprint, String uuid,
			boolean activeDirectConnect, Integer internalPort) {
		// HexFormat.of() writes two lowercase hex digits per byte with no separator, so a 32-byte
		// fingerprint becomes 64 characters. A null array stays null instead of being formatted.
		this(host, port, key == null ? null : HexFormat.of().formatHex(key),
				fingerprint == null ? null : HexFormat.of().formatHex(fingerprint), uuid, activeDirectConnect, internalPort);
	}
}
