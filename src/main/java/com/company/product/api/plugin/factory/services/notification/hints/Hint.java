package com.company.product.api.plugin.factory.services.notification.hints;


/**
 * Extra information attached to a plugin notification.
 */
public interface Hint {

	/**
	 * Plain text of the hint, used when the notification is logged.
	 */
	String getText();
}
