/*
 * Holds the flags and per-item collections the console reads to learn what is set up. Each
 * collection starts empty rather than null, so a reader can iterate it without a null check unless
 * a setter stores null.
 */
package com.company.product.api.services.configuration.dto;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What is set up in the product: inventory, repositories, transporters, backups, jobs and tapes.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ProductConfigurationResponseDto {

	private boolean inventoryServiceConfigured;
	private boolean backupServiceConfigured;
	private boolean transporterServiceConfigured;
	private boolean hasBackups;
	private boolean hasJobs;
	private boolean hasTapeDevices;
	/**
	 * One entry per transporter, with its kind, validity and capabilities.
	 */
	private Collection<TransporterInfoDto> transporterInfos = new ArrayList<>();
	private Collection<DiscoveryItemInfoDto> discoveryItemInfos = new ArrayList<>();
	private Collection<RepositoryInfoDto> repositoryInfos = new ArrayList<>();
}
