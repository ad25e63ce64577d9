package com.company.product.services.util.configuration.integration;

import com.company.product.services.core.annotations.N;

/**
 * The counts one hypervisor type contributes to the product configuration.
 */
public interface ConfigurationInfoIntegration {

	/**
	 * Whether this type is set up at all (it has at least one discovered item).
	 */
	default boolean isConfigured() {
		return getDiscoveryItemCount() > 0;
	}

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
