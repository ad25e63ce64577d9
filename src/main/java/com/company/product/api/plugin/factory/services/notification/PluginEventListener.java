package com.company.product.api.plugin.factory.services.notification;

import com.company.product.api.plugin.factory.services.notification.hints.Hint;

/**
 * Lets a plugin raise notifications: create builds one, post publishes it.
 */
public interface PluginEventListener {

	PluginEventHolder create(NotificationService.ID id, Hint... hints);

	PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints);

	void post(PluginEventHolder holder);
}
