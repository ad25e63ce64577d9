package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A partition of a disk of a file-level session, and where it is mounted.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class FlrPartition implements NamedRestorableItem {

	private String uuid;

	private String name;

	private String type;

	private Long size;

	private boolean supported;

	private String devicePath;

	private String volumePath;

	private String patchedVolumePath;

	private String mountPath;

	private String mountError;
}
