package com.company.product.services.core.progress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stop listener that is stopped by a call to stop, with the reasons given to it. Subclasses
 * often override isStopped to also look at the state of the work they belong to; a parent stop
 * listener, when set, stops this one too.
 */
public class DefaultStopListener implements StopListener {

	private volatile boolean stopped;
	private final List<Object> reasons = Collections.synchronizedList(new ArrayList<>());
	private volatile StopListener parentStopListener;

	public void stop(Object... stopReasons) {
		if (stopReasons != null) {
			for (Object reason : stopReasons) {
				if (reason != null) {
					reasons.add(reason);
				}
			}
		}
		stopped = true;
	}

	@Override
	public boolean isStopped() {
		StopListener parent = parentStopListener;
		return stopped || (parent != null && parent.isStopped());
	}

	/**
	 * The first reason given to stop, or null when stopped without a reason or not stopped.
	 */
	public Object getFirstStoppedReason() {
		synchronized (reasons) {
			if (!reasons.isEmpty()) {
				return reasons.get(0);
			}
		}
		StopListener parent = parentStopListener;
		if (parent instanceof DefaultStopListener) {
			return ((DefaultStopListener) parent).getFirstStoppedReason();
		}
		return null;
	}

	public List<Object> getStoppedReasons() {
		synchronized (reasons) {
			return new ArrayList<>(reasons);
		}
	}

	/**
	 * Throws when the listener was stopped; otherwise returns this listener, so a call can go on in a chain.
	 */
	public DefaultStopListener assertNotStopped() throws ExecutionStoppedException {
		if (isStopped()) {
			Object reason = getFirstStoppedReason();
			throw reason == null ? new ExecutionStoppedException() : new ExecutionStoppedException(String.valueOf(reason));
		}
		return this;
	}

	public StopListener getParentStopListener() {
		return parentStopListener;
	}

	public DefaultStopListener setParentStopListener(StopListener parentStopListener) {
		this.parentStopListener = parentStopListener;
		return this;
	}
}
