/*
 * One entry of DestroyBackupSavepointsRequest.savepoints: a savepoint uuid with its check state.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A savepoint to destroy, with its verification state.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SavepointDestroyInfo {

	private String uuid;

	private RepositoryConstants.SAVEPOINT_STATE checkState;

	/**
	 * Two-field constructor; the no-argument one leaves both fields null.
	 */
	public SavepointDestroyInfo(final String uuid, final RepositoryConstants.SAVEPOINT_STATE checkState) {
		this.uuid = uuid;
		this.checkState = checkState;
	}
}
