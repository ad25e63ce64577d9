/*
 * A search result whose objects are application items, plus whether more results exist.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;

/**
 * Application items found by a search.
 */
public class OlrSearchResult extends SearchResult {

	public OlrSearchResult(final boolean hasMore, final ApplicationItem[] items) {
		super(hasMore, items);
	}

	public ApplicationItem[] getItems() {
		// Casts the base objects array back to ApplicationItem[]. The cast throws
		// ClassCastException if the base holds an array of another runtime type.
		return (ApplicationItem[]) getObjects();
	}
}
