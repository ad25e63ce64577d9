package com.company.product.services.core.progress;

/**
 * A stop listener that never stops, for work that cannot be cancelled.
 */
public final class DummyStopListener implements StopListener {

	public static final DummyStopListener INSTANCE = new DummyStopListener();

	private DummyStopListener() {
	}

	@Override
	public boolean isStopped() {
		return false;
	}
}
