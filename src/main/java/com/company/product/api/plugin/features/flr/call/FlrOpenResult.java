/*
 * Returns what opening a file-level session found: its disks, each with its partitions, and the
 * application databases as generic RestorableItem entries.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The disks (with partitions) and application databases of an opened file-level session.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class FlrOpenResult extends Result {

	private FlrDisk[] disks;

	private RestorableItem[] databases;

	/**
	 * Keeps both arrays as given, without copying. With the no-arguments constructor, either array
	 * stays null until it is set.
	 */
	public FlrOpenResult(final FlrDisk[] disks, final RestorableItem[] databases) {
		this.disks = disks;
		this.databases = databases;
	}
}
