package com.company.product.api.plugin.factory.services.vss;

import com.company.product.api.plugin.misc.GenericException;

/**
 * Quiesces (freezes and thaws) the applications of a machine around its snapshot, through the agent in it.
 */
public interface QuiescingService {

	/**
	 * Freezes application writes on the machine before its snapshot.
	 */
	void freeze(String machineIdentifier) throws GenericException;

	/**
	 * Releases what freeze held; called also after a failed snapshot.
	 */
	void thaw(String machineIdentifier) throws GenericException;
}
