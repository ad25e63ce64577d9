/*
 * Asks a session for one page of the items under a path. start and count pick the page, orderBy
 * picks the sort, and filter picks which kinds of item appear.
 */
package com.company.product.api.plugin.features.itemrestore.call;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Lists the items under a path, a page at a time.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class ListRequest extends Request {

	private String path;

	private Integer start;

	private Integer count;

	private String orderBy;

	private FILTER filter;

	public ListRequest(final String path, final Integer start, final Integer count, final String orderBy, final FILTER filter) {
		this.path = path;
		this.start = start;
		this.count = count;
		this.orderBy = orderBy;
		this.filter = filter;
	}

	/**
	 * ALL keeps every item; the other two keep only containers or only non-containers.
	 */
	public enum FILTER {
		ALL, CONTAINERS_ONLY, NON_CONTAINERS_ONLY
	}
}
