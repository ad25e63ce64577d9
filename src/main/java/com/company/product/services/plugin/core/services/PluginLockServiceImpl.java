package com.company.product.services.plugin.core.services;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Locks a plugin takes on the resources it works with (a repository, a tape cartridge) while a job runs.
 * The product's own objects are locked by the job run before the plugin is called (through the product
 * LockService); these locks order the plugin calls of all jobs of this server on a plugin resource, named by
 * its uuid. Shared locks may be held together; an exclusive lock excludes all others. Every lock and unlock
 * is logged with the owner and reason of the job that gave the plugin this service. The run-as account and the
 * product lock service are those of the job; the plugin locks themselves live in this process.
 */
public class PluginLockServiceImpl implements PluginLockService {

	/**
	 * How long lock waits before it gives up.
	 */
	static final long LOCK_TIMEOUT_MINUTES = 30;

	private static final Map<String, ReentrantReadWriteLock> LOCKS = new ConcurrentHashMap<>();

	private final Alerter alerter;

	private final LockOwner lockOwner;

	private final LockingConstants.LOCK_REASON lockReason;

	public PluginLockServiceImpl(final Alerter alerter, final RunAsService runAsService, final LockService lockService,
			final LockOwner lockOwner, final LockingConstants.LOCK_REASON lockReason, final AccountInfo accountInfo) {
		this.alerter = alerter;
		this.lockOwner = lockOwner;
		this.lockReason = lockReason;
	}

	@Override
	public void lock(final String resource, final boolean exclusive) throws LockException {
		final ReentrantReadWriteLock lock = lockOf(resource);
		final boolean locked;
		try {
			locked = exclusive
					? lock.writeLock().tryLock(LOCK_TIMEOUT_MINUTES, TimeUnit.MINUTES)
					: lock.readLock().tryLock(LOCK_TIMEOUT_MINUTES, TimeUnit.MINUTES);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new LockException("Interrupted while locking " + resource, e);
		}
		if (!locked) {
			throw new LockException("Timed out locking " + resource + " for " + lockOwner + " (" + lockReason + ")");
		}
		log("lock", resource, exclusive);
	}

	@Override
	public boolean tryLock(final String resource, final boolean exclusive) {
		final ReentrantReadWriteLock lock = lockOf(resource);
		final boolean locked = exclusive ? lock.writeLock().tryLock() : lock.readLock().tryLock();
		if (locked) {
			log("lock", resource, exclusive);
		}
		return locked;
	}

	@Override
	public void unlock(final String resource, final boolean exclusive) {
		final ReentrantReadWriteLock lock = LOCKS.get(resource);
		if (lock == null) {
			return;
		}
		if (exclusive) {
			if (lock.isWriteLockedByCurrentThread()) {
				lock.writeLock().unlock();
			}
		} else if (lock.getReadHoldCount() > 0) {
			lock.readLock().unlock();
		}
		log("unlock", resource, exclusive);
	}

	private static ReentrantReadWriteLock lockOf(final String resource) {
		return LOCKS.computeIfAbsent(resource, r -> new ReentrantReadWriteLock(true));
	}

	private void log(final String action, final String resource, final boolean exclusive) {
		if (alerter != null) {
			alerter.info("plugin " + action + " " + (exclusive ? "exclusive" : "shared") + " '" + resource + "' by "
					+ lockOwner + " (" + lockReason + ")");
		}
	}
}
