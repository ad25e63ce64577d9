package com.company.product.api.plugin.features.repository.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Outcome of a self-backup upload: the uuid of the new savepoint.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class UploadSelfBackupResponse extends RepositoryResponse {

	private String savepointUuid;
}
