/*
 * Address, port, preshared key and fingerprint of one real-time replication component. The
 * four-argument constructor sets them all.
 */
package com.company.product.api.plugin.plugins.vmware.job.replication;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * How to reach a real-time replication component (IO filter daemon or journal service).
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RealtimeReplicationHostInfo {

	private String host;

	private int port;

	/**
	 * The constructor stores the given array itself.
	 */
	private byte[] presharedKey;

	private byte[] fingerprint;

	public RealtimeReplicationHostInfo(final String host, final int port, final byte[] presharedKey, final byte[] fingerprint) {
		this.host = host;
		this.port = port;
		this.presharedKey = presharedKey;
		this.fingerprint = fingerprint;
	}

	@Override
	public String toString() {
		// Leaves out presharedKey and fingerprint, so the key never appears in strings built from
		// this object.
		return "RealtimeReplicationHostInfo{host=" + host + ", port=" + port + '}';
	}
}
