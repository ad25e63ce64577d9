/*
 * Common fields of every savepoint kind; subclasses such as the self-backup savepoint add their
 * own data, and each backup object returns its savepoints through getSavepoints.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import java.util.List;
import org.joda.time.DateTime;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint (one backup point) of a backup object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public abstract class AbstractPluginSavepoint {

	private String uuid;

	private String name;

	private DateTime created;

	private RepositoryConstants.SAVEPOINT_TYPE type;

	private Long consumedSize;

	/**
	 * Raw metadata bytes, which RepositoryService.updateSavepointMetadata replaces.
	 */
	private byte[] sourceItemMetadata;

	private String previousSavepointUuid;

	private String internalSavepointIdentifier;

	private RepositoryConstants.SAVEPOINT_STATE state;

	private Boolean last;

	private List<PboDisk> virtualDisks;

	private List<PboNic> virtualNics;
}
