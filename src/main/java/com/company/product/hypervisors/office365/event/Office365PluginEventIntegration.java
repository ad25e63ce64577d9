/*
 * Supplies localized Office 365 learn-more text for notifications, and only for notification ID
 * error18.
 */
package com.company.product.hypervisors.office365.event;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class Office365PluginEventIntegration extends AbstractPluginEventIntegration {
	@Override
	protected String getLearnMoreLink(NotificationService.ID id, String reason) {
		switch (id) {
		case error18:
			return Lang.get("notification.error18.text.office365.learn.more");
		// Every other ID gets null; the reason argument is never read.
		default:
			return null;
		}
	}
}
