package com.company.product.api.plugin.misc.lock;

/**
 * A lock the product hands to a plugin with a job, for the plugin to hold while it works on the locked object
 * (for instance a free ESXi host during a flash boot).
 */
public interface ExclusiveLock {

	/**
	 * Takes the lock; taking a lock already held does nothing. Fails when another owner holds it.
	 */
	void lock() throws LockException;

	/**
	 * Releases the lock if it is held.
	 */
	void unlock();
}
