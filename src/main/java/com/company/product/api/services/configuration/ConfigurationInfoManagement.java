package com.company.product.api.services.configuration;

import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;

/**
 * What the console needs to know about the product's set-up: what is configured (inventory,
 * transporters, repositories, tapes), and the product's version and maker details.
 */
public interface ConfigurationInfoManagement {

	ProductConfigurationResponseDto getProductConfiguration() throws ConfigurationInfoManagementException;

	ProductInstanceInfoDto getInstanceInfo() throws ConfigurationInfoManagementException;

	boolean isBackupConfigured() throws ConfigurationInfoManagementException;

	boolean isTransporterConfigured() throws ConfigurationInfoManagementException;
}
