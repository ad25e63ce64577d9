package com.company.product.services.util.ephemeral;

import com.company.product.services.core.annotations.N;

import java.util.List;

import org.apache.commons.collections4.Closure;

/**
 * Short-lived objects kept in memory per tenant, by source (the kind of object) and uuid, for one
 * to ten minutes unless read with getAndProlong or prolonged. Expired objects are removed by a
 * periodic sweep, which calls their callback.
 */
public interface EphemeralDataService {

	/**
	 * Stores for the default time to live.
	 */
	<T> T store(String source, String uuid, T object);

	<T> T store(String source, String uuid, T object, Closure<T> afterRemoveClosure);

	/**
	 * ttl in minutes, clamped to 1..10.
	 */
	<T> T store(String source, String uuid, T object, int ttl, @N Closure afterRemoveClosure);

	<T> T store(String source, String uuid, T object, int ttl, @N EphemeralCallback callback);

	/**
	 * Restarts the object's time to live; false when there is no such object.
	 */
	boolean prolong(String source, String uuid);

	@N
	<T> T getAndProlong(String source, String uuid);

	@N
	<T> T get(String source, String uuid);

	<T> List<T> getAll(String source);

	<T> List<T> getAllForUser(String source, Long userId);

	/**
	 * Removes and returns the object, without calling its callback.
	 */
	@N
	<T> T reclaim(String source, String uuid);

	void removeAll(String source);
}
