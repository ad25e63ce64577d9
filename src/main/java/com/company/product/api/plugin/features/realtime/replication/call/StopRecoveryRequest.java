/*
 * Request naming the recovery session of a journal to stop; with no constructor of its own,
 * callers build it empty and fill it through the chained setters Lombok generates.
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
 * Stops a recovery session of a journal.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class StopRecoveryRequest extends RealtimeRequest<StopRecoveryRequest> {

	/**
	 * The only field this class adds; equality and toString also include the base request's
	 * fields.
	 */
	private String recoverySessionId;
}
