/*
 * Carries the replica machine's managed object id, together with the inherited connection fields,
 * for the call that closes that machine's journal.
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
 * Closes the journal of a replica machine.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class CloseJournalRequest extends RealtimeRequest<CloseJournalRequest> {

	private String vmMorId;

	/**
	 * Sets connection and machine in one step, with the certificate thumbprint for the connection.
	 */
	public CloseJournalRequest(final String host, final Integer port, final String username, final String password, final String thumbprint, final String vmMorId) {
		// The chain works because each inherited setter returns the request, so the next setter
		// can be called on its result.
		setHost(host).setPort(port).setUsername(username).setPassword(password).setThumbprint(thumbprint);
		// Identifies which replica machine's journal is closed.
		this.vmMorId = vmMorId;
	}
}
