package com.company.product.api.plugin.features.indexing.model;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A file or folder added to or removed from a volume since the last indexing.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class FileIndexingObject {

	private String fullName;

	private Long modified;

	private Long size;

	private boolean added;

	private boolean file;
}
