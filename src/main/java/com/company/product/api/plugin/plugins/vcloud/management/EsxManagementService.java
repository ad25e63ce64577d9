package com.company.product.api.plugin.plugins.vcloud.management;

import com.company.product.api.plugin.plugins.vcloud.management.call.*;

/**
 * Commands on the ESX hosts behind a Cloud Director.
 */
public interface EsxManagementService {

	/**
	 * Failures are reported in the response.
	 */
	CreateVmSnapshotResponse createVmSnapshot(CreateVmSnapshotRequest request);

	RevertVmFromSnapshotResponse revertVmFromSnapshot(RevertVmFromSnapshotRequest request);

	void destroyNetwork(DestroyNetworkRequest request);
}
