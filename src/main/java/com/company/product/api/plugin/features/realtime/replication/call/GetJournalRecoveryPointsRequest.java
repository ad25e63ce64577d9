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
 * Lists the recovery points of a journal within a time span, a page at a time.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class GetJournalRecoveryPointsRequest extends RealtimeRequest<GetJournalRecoveryPointsRequest> {

	private String vmMorId;

	private Long startTime;

	private Long endTime;

	private Integer startCount;

	private Integer itemCount;

	/**
	 * 1 sorts the recovery points oldest first, any other value newest first.
	 */
	private Integer sortAscending;

	private String sessionId;
}
