package com.company.product.api.plugin.features.virtualmount.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Searches the files of a mounted backup, reporting the found count as it goes; the token is the user's search text.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class VirtualMountSearchRequest extends SearchRequest {

	private ItemProgressListener progressListener;

	private String token;

	public VirtualMountSearchRequest(final String path, final int limit, final ItemProgressListener progressListener, final String token) {
		super(path, token, limit);
		this.progressListener = progressListener;
		this.token = token;
	}
}
