/*
 * A checked exception for event service failures whose four constructors hand an optional message
 * and an optional cause straight to Exception.
 */
package com.company.product.services.event.core;

/**
 * A failure of the event service.
 */
public class EventServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public EventServiceException() {
		super();
	}

	public EventServiceException(String message) {
		super(message);
	}

	public EventServiceException(Throwable cause) {
		super(cause);
	}

	public EventServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
