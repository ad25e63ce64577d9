package com.company.product.api.plugin.factory.services.notification;


/**
 * A notification built by the product for a plugin, ready to be posted.
 */
public interface PluginEventHolder {

	NotificationService.ID getId();

	NotificationService.SEVERITY getSeverity();

	/**
	 * The product's event object.
	 */
	Object getInstance();

	/**
	 * Posts the notification through the listener that created it.
	 */
	void post();
}
