/*
 * Returns the items a search found. hasMore is true when the search found more than objects holds,
 * so the caller knows the list was cut, for example by the request's limit.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Items found by a search, and whether more were found than returned.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SearchResult extends Result {

	private boolean hasMore;

	private NamedRestorableItem[] objects;

	public SearchResult(final boolean hasMore, final NamedRestorableItem[] objects) {
		this.hasMore = hasMore;
		this.objects = objects;
	}
}
