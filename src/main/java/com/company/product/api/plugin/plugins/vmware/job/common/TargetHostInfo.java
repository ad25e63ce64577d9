package com.company.product.api.plugin.plugins.vmware.job.common;

import com.company.product.api.plugin.misc.lock.ExclusiveLock;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Where a recovered or replicated VMware machine goes: the host, and the resource pool, folder and datastore on it.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class TargetHostInfo {

	private VmwareHypervisorHostInfo hostInfo;

	private String datacenterMorId;

	private String hostMorId;

	private String clusterMorId;

	private String resourcePoolMorId;

	private String folderMorId;

	private String datastoreMorId;

	/**
	 * Exclusive lock of the target host that the plugin holds while it works on it; null when none is needed.
	 */
	private ExclusiveLock lock;
}
