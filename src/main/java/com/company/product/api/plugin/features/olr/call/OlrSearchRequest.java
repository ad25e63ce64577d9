/*
 * Adds the attributes to search in to a base search request. The values come from an application's
 * attribute enum, such as the Exchange one.
 */
package com.company.product.api.plugin.features.olr.call;

import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import java.util.List;
import lombok.Data;
import lombok.experimental.Accessors;
import lombok.NoArgsConstructor;

/**
 * Searches application items under a path in the given attributes.
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
@lombok.EqualsAndHashCode(callSuper = true)
@lombok.ToString(callSuper = true)
public class OlrSearchRequest extends SearchRequest {

	/**
	 * Typed by the interface, so attributes from different applications fit in one list.
	 */
	private List<OlrSearchAttribute> attributes;
}
