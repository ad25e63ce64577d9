package com.company.product.api.plugin.plugins.hyperv.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import java.util.Map;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Replicates one Hyper-V machine to a Hyper-V host (scheduled replication or failback of a
 * replica). The target VM is the replica of an earlier run, null for the first one.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class HypervReplicationJob implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	/** The Hyper-V host the source machine runs on. */
	private String sourceHost;

	private JobObjectInfo sourceVm;

	/** A replication from a backup: the repository, the backup and the recovery point the replica is written from (the source VM is null). */
	private PluginBackupRepository sourceBackupRepository;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	/** The Hyper-V host the replica is created on. */
	private String targetHost;

	private JobObjectInfo targetVm;

	private String targetVmName;

	/** The folder of the target host the replica's files go to; null for the host's default folder. */
	private String targetPath;

	/** Where the replica's network adapters go: source adapter identifier to switch id, null for not connected; others keep the source's switch. */
	private Map<String, String> vnicMapping;

	private int disksToProcess;

	private boolean testMode;

	private boolean skipSwap;

	private boolean skipUnusedBlocks;

	private JobConstants.DIFF_TRACKING_MODE differentialTrackingMode;

	private JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction;

	private boolean resetDifferentialTracking;

	private JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode;

	private boolean encryptData;

	private Long bandwidthLimit;

	private boolean appAware;

	private boolean appAwareIgnoreErrors;
}
