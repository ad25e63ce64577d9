/*
 * Describes one repository for the configuration summary: its storage type and its capability
 * flags.
 */
package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A repository's data storage type and capabilities.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RepositoryInfoDto {

	private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE dataStorageType;
	/**
	 * An absent capability yields null from get, so unboxing it without a check throws
	 * NullPointerException.
	 */
	private Map<ApiConstants.REPOSITORY_CAPABILITY_TYPE, Boolean> repositoryCaps;
}
