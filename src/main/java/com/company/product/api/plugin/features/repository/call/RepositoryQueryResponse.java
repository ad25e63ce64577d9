/*
 * Result of the create, open, attach and query calls of RepositoryService, adding the repository's
 * reported identity, settings, sizes and state to the common success and error fields.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * What a repository reports about itself: identity, storage settings, sizes, state and its backups.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class RepositoryQueryResponse extends RepositoryResponse {

	private String uuid;

	private RepositoryConstants.DATA_STORAGE_TYPE dataStorageType;

	private RepositoryConstants.COMPRESSION compression;

	/**
	 * The boxed Boolean, Integer and Long fields can be null, while repositoryTime and the three
	 * boolean flags fall back to zero and false when unset.
	 */
	private Boolean deduplication;

	private Integer compressionRatio;

	private Integer deduplicationRatio;

	private Long totalSize;

	private Long freeSize;

	private Long allocatedSize;

	private Long consumedSize;

	private Long logicalSize;

	private long repositoryTime;

	private boolean consistent;

	private boolean maintenanceInterrupted;

	private boolean hasMetadataBackup;

	/**
	 * Each entry is an instance of a concrete subclass of the abstract backup object.
	 */
	private List<AbstractPluginBackupObject> backupObjects;
}
