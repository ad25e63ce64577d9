/*
 * Carries what a revert needs: how to reach the host, the machine's managed object id and the
 * snapshot name. It can be built empty and filled with chained setters, or all at once.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Reverts a machine to its snapshot of the given name.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class RevertVmFromSnapshotRequest {

	private VmwareHypervisorHostInfo hostInfo;

	private String vmMorId;

	private String snapshotName;

	/**
	 * Sets all three fields in one call, the same as the no-argument constructor followed by the
	 * three setters.
	 */
	public RevertVmFromSnapshotRequest(final VmwareHypervisorHostInfo hostInfo, final String vmMorId, final String snapshotName) {
		this.hostInfo = hostInfo;
		this.vmMorId = vmMorId;
		this.snapshotName = snapshotName;
	}
}
