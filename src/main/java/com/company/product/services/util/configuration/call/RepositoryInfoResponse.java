/*
 * Mutable response holder: Lombok generates getters, a toString, and setters that return this, so
 * all four values can be set in one chained call.
 */
package com.company.product.services.util.configuration.call;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A repository's data storage type and what it supports.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class RepositoryInfoResponse {

	private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
	private boolean generic;
	private boolean saas;
	private boolean supportFederatedRepo;
}
