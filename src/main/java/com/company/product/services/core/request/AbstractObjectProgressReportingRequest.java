package com.company.product.services.core.request;

import com.company.product.services.core.annotations.N;

/**
 * A request whose work goes through a set of objects and reports each one it is done with.
 */
public abstract class AbstractObjectProgressReportingRequest<T> extends AsyncSupportedRequest {

	/**
	 * Told of each object as its work ends.
	 */
	@FunctionalInterface
	public interface ObjectProgressCallback<T> {
		void onObjectProcessed(T object, boolean succeeded, @N Throwable error);
	}

	@N
	private ObjectProgressCallback<T> objectProgressCallback;

	public ObjectProgressCallback<T> getObjectProgressCallback() {
		return objectProgressCallback;
	}

	public AbstractObjectProgressReportingRequest<T> setObjectProgressCallback(ObjectProgressCallback<T> objectProgressCallback) {
		this.objectProgressCallback = objectProgressCallback;
		return this;
	}

	public void reportObjectProcessed(T object, boolean succeeded, @N Throwable error) {
		if (objectProgressCallback != null) {
			objectProgressCallback.onObjectProcessed(object, succeeded, error);
		}
	}
}
