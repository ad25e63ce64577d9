package com.company.product.api.plugin.features.volatiles;

import com.company.product.api.plugin.features.volatiles.call.RemoveVolatileObjectRequest;
import com.company.product.api.plugin.misc.GenericException;

/**
 * A plugin that can remove the temporary objects (snapshots, volumes) its jobs left behind.
 */
public interface SupportsVolatileObjectProcessing {

	/**
	 * Removes the object; throws when it could not, so the product tries again later.
	 */
	void remove(RemoveVolatileObjectRequest request) throws GenericException;
}
