package com.company.product.services.core.progress;

import com.company.product.services.core.annotations.N;

/**
 * Reports the progress of a piece of work to a callback, mapped into a range [start, end]. The
 * work itself always reports in the scale of the listener (0..100, or 0..10000 for a high
 * precision listener); withSpan gives a child listener for a part of the work that maps its own
 * full scale into a sub-range of this one. A progress listener is also a stop listener: stopping
 * it (or a child, which stops through its parent) tells the work to stop.
 */
public class ProgressListener extends DefaultStopListener {

	/**
	 * Receives the progress already mapped into the listener's range.
	 */
	@FunctionalInterface
	public interface Callback {
		/**
		 * May throw (e.g. EventServiceException when updating an event); a checked failure is
		 * logged and the work goes on, an unchecked one propagates.
		 */
		void onProgress(int progress) throws Exception;
	}

	public static final int SCALE = 100;
	public static final int SCALE_HIGH_PRECISION = 10000;

	private final int start;
	private final int end;
	private final boolean highPrecision;
	@N
	private final Callback callback;
	@N
	private final ProgressListener parent;
	private volatile int currentProgress;

	protected ProgressListener(int start, int end, boolean highPrecision, @N Callback callback, @N ProgressListener parent) {
		this.start = start;
		this.end = end;
		this.highPrecision = highPrecision;
		this.callback = callback;
		this.parent = parent;
		this.currentProgress = start;
		if (parent != null) {
			setParentStopListener(parent);
		}
	}

	public static ProgressListener create(int start, int end, @N Callback callback) {
		return new ProgressListener(start, end, false, callback, null);
	}

	public static ProgressListener create(@N Callback callback) {
		return create(0, SCALE, callback);
	}

	public static ProgressListener createHighPrecision(int start, int end, @N Callback callback) {
		return new ProgressListener(start, end, true, callback, null);
	}

	public static ProgressListener createHighPrecision(@N Callback callback) {
		return createHighPrecision(0, SCALE_HIGH_PRECISION, callback);
	}

	/**
	 * Reports progress in the listener's own scale (0..100 or 0..10000), which is mapped into
	 * [start, end]. Values outside the scale are clamped.
	 */
	public void report(int progress) {
		int scale = getScale();
		int clamped = Math.max(0, Math.min(scale, progress));
		int mapped = start + (int) (((long) (end - start)) * clamped / scale);
		currentProgress = mapped;
		if (callback != null) {
			try {
				callback.onProgress(mapped);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				org.slf4j.LoggerFactory.getLogger(ProgressListener.class).warn("Cannot report progress " + mapped, e);
			}
		}
		if (parent != null) {
			parent.report(mapped);
		}
	}

	/**
	 * Throws when the listener was stopped; otherwise returns it, so a report can follow in the chain
	 * ({@code pl.assertNotStopped().report(20)}).
	 */
	@Override
	public ProgressListener assertNotStopped() throws ExecutionStoppedException {
		super.assertNotStopped();
		return this;
	}

	/**
	 * A child listener whose full scale maps to [from, to] of this listener's scale.
	 */
	public ProgressListener withSpan(int from, int to) {
		return new ProgressListener(from, to, highPrecision, null, this);
	}

	/**
	 * The last progress reported, in this listener's range.
	 */
	public int getCurrentProgress() {
		return currentProgress;
	}

	public boolean isHighPrecision() {
		return highPrecision;
	}

	public int getScale() {
		return highPrecision ? SCALE_HIGH_PRECISION : SCALE;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}
}
