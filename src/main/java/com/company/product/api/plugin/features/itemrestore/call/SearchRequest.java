/*
 * Asks a session to search under path for query. limit caps how many items come back, and since it
 * is an Integer it may be left null.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Searches the items under a path.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class SearchRequest extends Request {

	private String path;

	private String query;

	private Integer limit;

	public SearchRequest(final String path, final String query, final Integer limit) {
		this.path = path;
		this.query = query;
		this.limit = limit;
	}
}
