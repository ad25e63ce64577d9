package com.company.product.services.util.configuration.call;

import java.util.Collection;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What is set up in the product (see ConfigurationInfoService.getProductConfiguration).
 */
@Getter
@ToString
@AllArgsConstructor
public class ProductConfigurationResponse {

	private final boolean inventoryServiceConfigured;
	private final boolean backupServiceConfigured;
	private final boolean transporterServiceConfigured;
	private final boolean hasBackups;
	private final boolean hasJobs;
	private final boolean hasTapeDevices;
	private final Collection<TransporterInfoResponse> transporterInfos;
	private final Collection<DiscoveryItemInfoResponse> discoveryItemInfos;
	private final Collection<RepositoryInfoResponse> repositoryInfos;

	/**
	 * What the product needs before it can be used: an inventory item, a transporter and a
	 * repository.
	 */
	public boolean areMandatoryConfigured() {
		return inventoryServiceConfigured && transporterServiceConfigured && backupServiceConfigured;
	}

	/**
	 * The mandatory parts and a job as well.
	 */
	public boolean areAllConfigured() {
		return areMandatoryConfigured() && hasJobs;
	}
}
