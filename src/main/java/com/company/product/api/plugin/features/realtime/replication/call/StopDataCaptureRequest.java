/*
 * Carries the parameters of a call that stops write capture for one realtime replication session.
 * Lombok generates chained setters, and the class passes its own type to its generic request base.
 */
package com.company.product.api.plugin.features.realtime.replication.call;

import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Stops capturing the writes of a replication session.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class StopDataCaptureRequest extends RealtimeRequest<StopDataCaptureRequest> {

	/**
	 * Identifies the session whose capture stops.
	 */
	private String sessionId;

	private boolean force;

	private String securityToken;

	/**
	 * Sets only the three fields of this class; whatever the base request holds is left as its
	 * no-argument constructor sets it.
	 */
	public StopDataCaptureRequest(final String sessionId, final boolean force, final String securityToken) {
		this.sessionId = sessionId;
		this.force = force;
		this.securityToken = securityToken;
	}
}
