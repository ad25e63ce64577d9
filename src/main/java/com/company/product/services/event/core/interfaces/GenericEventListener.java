package com.company.product.services.event.core.interfaces;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.model.Event;

/**
 * A listener told of every fired event of a type, with its source and the stored record (null
 * for transient events).
 */
@FunctionalInterface
public interface GenericEventListener<E> {

	void onEvent(Enum source, E event, @N Event databaseEvent);
}
