/*
 * Describes one disk of a file-level session by identifier, name, size and partitions. The size is
 * a Long, so an unknown size can stay null.
 */
package com.company.product.api.plugin.features.flr.model;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A disk of a file-level session with its partitions.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class FlrDisk implements NamedRestorableItem {

	private String uuid;

	private String name;

	private Long size;

	private FlrPartition[] partitions;
}
