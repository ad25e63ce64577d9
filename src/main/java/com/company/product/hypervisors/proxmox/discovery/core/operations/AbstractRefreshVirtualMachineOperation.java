package com.company.product.hypervisors.proxmox.discovery.core.operations;

import com.company.product.services.core.progress.StopListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Refreshes of VMs talk to their Proxmox server; at most MAX_PARALLEL_REFRESHES_PER_HOST of them
 * run against one server at a time, the others wait for a slot.
 */
public abstract class AbstractRefreshVirtualMachineOperation extends AbstractProxmoxDiscoveryOperation {

	protected static final int MAX_PARALLEL_REFRESHES_PER_HOST = 4;

	private static final long POLL_INTERVAL_MS = 1000;

	private static final Map<String, Semaphore> HOST_SLOTS = new ConcurrentHashMap<>();

	/**
	 * Waits for a refresh slot of the host. Returns false, without a slot, when the stop listener
	 * fires or the thread is interrupted first.
	 */
	protected boolean waitForLock(String hostname, StopListener stopListener) {
		Semaphore slots = HOST_SLOTS.computeIfAbsent(String.valueOf(hostname),
				h -> new Semaphore(MAX_PARALLEL_REFRESHES_PER_HOST, true));
		try {
			while (!slots.tryAcquire(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
				if (stopListener != null && stopListener.isStopped()) {
					return false;
				}
			}
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Gives back a slot taken by waitForLock.
	 */
	protected void releaseLock(String hostname) {
		Semaphore slots = HOST_SLOTS.get(String.valueOf(hostname));
		if (slots != null) {
			slots.release();
		}
	}
}
