/*
 * Requests one item's details by path. Lombok equals, hashCode and toString also include the
 * fields of the base Request.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.Request;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Reads the details of the item at a path.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrCollectExtendedInfoRequest extends Request {

	private String path;

	/**
	 * Sets the path; the base Request fields keep their defaults.
	 */
	public OlrCollectExtendedInfoRequest(final String path) {
		this.path = path;
	}
}
