package com.company.product.services.core.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A request that the service may run in the background (queued as a task) instead of in the
 * caller's thread. When async, the service answers at once and reports the outcome through events
 * and the operation uuid.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public abstract class AsyncSupportedRequest extends AbstractRequest {

	/**
	 * Run in the background; by default the request runs in the caller's thread.
	 */
	private boolean async = false;

	/**
	 * Identifies the run of the operation, for progress and stop requests.
	 */
	private String operationUuid;

	/**
	 * Told the outcome when the request finishes (success or failure), after the request's own
	 * success/failure handling; null when nobody waits for it.
	 */
	private Callback callback;

	/**
	 * Outcome of a finished request: success, or the failure's throwable.
	 */
	public interface Callback {
		void onFinish(boolean success, Throwable throwable);
	}

	@Override
	public void success() {
		super.success();
		if (callback != null) {
			callback.onFinish(true, null);
		}
	}

	@Override
	public void failure(final Throwable throwable) {
		super.failure(throwable);
		if (callback != null) {
			callback.onFinish(false, throwable);
		}
	}
}
