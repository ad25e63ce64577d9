package com.company.product.api.plugin.features.indexing.model;

import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Indexes the files of one volume under a path, skipping some folders.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class FileIndexingTask {

	private String volumeUuid;

	private String path;

	private List<String> skippedFolders;

	public FileIndexingTask(final String volumeUuid, final String path, final List<String> skippedFolders) {
		this.volumeUuid = volumeUuid;
		this.path = path;
		this.skippedFolders = skippedFolders;
	}
}
