package com.company.product.api.plugin.plugins.vmware.job.replication;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.StatefulJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Replicates a VMware machine to a replica VM on a (possibly other) vCenter or ESXi host: the
 * scheduled replication, the failback of a replica to its source site, and the synchronisation
 * phase of a real-time replication. targetVm is the replica of an earlier run, null for the first
 * one.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class ReplicationJobImpl implements StatefulJob {

	private String name;

	private String uuid;

	private DateTime jobStartDate;

	private byte[] customState;

	private VmwareHypervisorHostInfo sourceHostInfo;

	private JobObjectInfo sourceVm;

	/** A replication from a backup: the repository, the backup and the recovery point the replica is written from (the source VM is null). */
	private PluginBackupRepository sourceBackupRepository;

	private JobObjectInfo sourceBackupObject;

	private String sourceSavepointIdentifier;

	private TransporterHostInfo sourceTransporter;

	private TransporterHostInfo targetTransporter;

	private TargetHostInfo targetHostInfo;

	private JobObjectInfo targetVm;

	private String targetVmName;

	/** Where the replica's network adapters go: source adapter identifier (MAC) to network MOR id, null for not connected; others keep the source's network. */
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

	private boolean failback;

	private boolean realtimeSyncPhase;

	@Override
	public String toString() {
		return "ReplicationJobImpl{name=" + name + ", uuid=" + uuid + ", sourceVm=" + sourceVm + ", targetVm=" + targetVm
				+ ", targetVmName=" + targetVmName + ", failback=" + failback + ", realtimeSyncPhase=" + realtimeSyncPhase + '}';
	}
}
