/*
 * Bundles what one destroy-savepoints call needs: the repository, the backup object, the
 * savepoints with their check states, and the progress and stop callbacks.
 * RepositoryService.destroyBackupSavepoints takes it together with a source type passed
 * separately.
 */
package com.company.product.api.plugin.features.repository.call;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Destroys savepoints of one backup object.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class DestroyBackupSavepointsRequest {

	private PluginBackupRepository repository;

	private ProgressListener progressListener;

	private StopCheckCallback stopCheckCallback;

	private String backupObjectUuid;

	/**
	 * Each entry pairs a savepoint uuid with its verification state.
	 */
	private List<SavepointDestroyInfo> savepoints;

	/**
	 * Stores the five arguments as given; none is checked for null, and the list is kept by
	 * reference rather than copied.
	 */
	public DestroyBackupSavepointsRequest(final PluginBackupRepository repository, final ProgressListener progressListener, final StopCheckCallback stopCheckCallback, final String backupObjectUuid, final List<SavepointDestroyInfo> savepoints) {
		this.repository = repository;
		this.progressListener = progressListener;
		this.stopCheckCallback = stopCheckCallback;
		this.backupObjectUuid = backupObjectUuid;
		this.savepoints = savepoints;
	}
}
