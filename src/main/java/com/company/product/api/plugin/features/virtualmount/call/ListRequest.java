package com.company.product.api.plugin.features.virtualmount.call;


/**
 * Lists the items under a path of a mounted backup.
 */
public class ListRequest extends com.company.product.api.plugin.features.itemrestore.call.ListRequest {

	public ListRequest(final String path, final Integer start, final Integer count, final String orderBy, final FILTER filter) {
		super(path, start, count, orderBy, filter);
	}
}
