/*
 * Signals that a notification could not be stored in the queue. queueNotification throws it with
 * the underlying exception as its cause.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * A notification could not be queued.
 */
public class MessageNotificationServiceException extends GenericServiceException {

	public MessageNotificationServiceException(final String message) {
		super(message);
	}

	public MessageNotificationServiceException(final Throwable cause) {
		super(cause);
	}
}
