/*
 * Request passed to EsxManagementService.createVmSnapshot, built either empty with chained setters
 * or all at once by the four-argument constructor. Its host details use the VMware host type, not
 * the Cloud Director one.
 */
package com.company.product.api.plugin.plugins.vcloud.management.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Takes a snapshot of a machine on the ESX host behind a Cloud Director.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CreateVmSnapshotRequest {

	private VmwareHypervisorHostInfo hostInfo;

	private String vmMorId;

	private String snapshotName;

	private String description;

	public CreateVmSnapshotRequest(final VmwareHypervisorHostInfo hostInfo, final String vmMorId, final String snapshotName, final String description) {
		this.hostInfo = hostInfo;
		this.vmMorId = vmMorId;
		this.snapshotName = snapshotName;
		this.description = description;
	}
}
