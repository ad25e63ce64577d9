package com.company.product.api.plugin.features.indexing.call;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import java.util.List;

/**
 * Receives the objects an indexing run finds, volume by volume.
 */
public interface FileIndexingProgressListener {

	/**
	 * @return false to stop the indexing
	 */
	boolean report(FileIndexingTask task, List<FileIndexingObject> objects, int progress);
}
