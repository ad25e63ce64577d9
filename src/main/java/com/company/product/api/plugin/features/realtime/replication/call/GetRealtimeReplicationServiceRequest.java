package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Names the component (host and port) a real-time replication service talks to, with its keys; the host detector finds the host again when the machine moved.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class GetRealtimeReplicationServiceRequest {

	private String host;

	private int port;

	private String vid;

	private byte[] preSharedKey;

	private byte[] fingerprint;

	private RealtimeReplicationService.HostDetector hostDetector;

	public GetRealtimeReplicationServiceRequest(final String host, final int port, final byte[] preSharedKey, final RealtimeReplicationService.HostDetector hostDetector, final String vid, final byte[] fingerprint) {
		this.host = host;
		this.port = port;
		this.preSharedKey = preSharedKey;
		this.hostDetector = hostDetector;
		this.vid = vid;
		this.fingerprint = fingerprint;
	}

	public GetRealtimeReplicationServiceRequest(final String host, final int port, final String vid, final byte[] preSharedKey, final byte[] fingerprint) {
		this.host = host;
		this.port = port;
		this.vid = vid;
		this.preSharedKey = preSharedKey;
		this.fingerprint = fingerprint;
	}
}
