package com.company.product.services.core.request;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;

/**
 * A request whose work reports its progress as a number through a progress listener.
 */
public abstract class AbstractNumericProgressReportingRequest extends AsyncSupportedRequest {

	@N
	private ProgressListener progressListener;

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	public AbstractNumericProgressReportingRequest setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}

	/**
	 * Reports progress when a listener is set.
	 */
	public void reportProgress(int progress) {
		if (progressListener != null) {
			progressListener.report(progress);
		}
	}

	public boolean isStopped() {
		return progressListener != null && progressListener.isStopped();
	}

	@Override
	public String toString() {
		return super.toString() + "{progressListener=" + progressListener + "}";
	}
}
