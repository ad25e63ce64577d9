/*
 * Returns the files and folders a listing found, as an array of FlrFsObject that can hold FlrFile
 * or FlrFolder entries. Equality and toString also include the Result base.
 */
package com.company.product.api.plugin.features.flr.call;

import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * The files and folders under a path.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class FlrListResult extends Result {

	private FlrFsObject[] files;

	public FlrListResult(final FlrFsObject[] files) {
		this.files = files;
	}
}
