package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * A page of the items under a path, and how many there are in all.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrListResult extends Result {

	private ApplicationItem[] items;

	private int total;

	public OlrListResult(final ApplicationItem[] items, final int total) {
		this.items = items;
		this.total = total;
	}
}
