package com.company.product.services.util.configuration.integration;

import com.company.product.services.core.annotations.N;

/**
 * The counts one hypervisor type contributes to the product configuration.
 */
public interface ConfigurationInfoIntegration {

	/**
	 * Inventory items (discovery items) of this type; none unless the integration counts them.
	 */
	default long getDiscoveryItemCount() {
		return 0L;
	}

	long getBackupCount();

	long getReplicaCount();

	default long getRealtimeReplicaCount() {
		return 0L;
	}

	/**
	 * Clusters of this type, or null when the type has no clusters.
	 */
	@N
	default Integer getClusterCount() {
		return null;
	}
}
