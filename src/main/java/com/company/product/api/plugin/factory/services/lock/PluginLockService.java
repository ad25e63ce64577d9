package com.company.product.api.plugin.factory.services.lock;

import com.company.product.api.plugin.misc.lock.LockException;

/**
 * Locks a plugin takes on product objects (repositories, tapes) while it works with them.
 */
public interface PluginLockService {

	/**
	 * Takes the lock named by the resource identifier.
	 *
	 * @param resource identifier of the locked object
	 * @param exclusive exclusive or shared lock
	 */
	void lock(String resource, boolean exclusive) throws LockException;

	/**
	 * Tries the lock once; false when another owner holds it.
	 */
	boolean tryLock(String resource, boolean exclusive);

	void unlock(String resource, boolean exclusive);
}
