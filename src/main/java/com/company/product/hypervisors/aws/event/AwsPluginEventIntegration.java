/*
 * Adapts the shared plugin event integration for AWS by remapping a few notification IDs to
 * AWS-specific ones and by supplying AWS learn-more text for one notification.
 */
package com.company.product.hypervisors.aws.event;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class AwsPluginEventIntegration extends AbstractPluginEventIntegration {

    @Override
    protected NotificationService.ID convertEventId(NotificationService.ID id) {
        // Only the three listed IDs are swapped; every other ID passes through unchanged.
        switch (id) {
            case error17:
                return NotificationService.ID.error177;
            case error18:
                return NotificationService.ID.error188;
            case error324:
                return NotificationService.ID.error325;
            default:
                return id;
        }
    }

    @Override
    protected String getLearnMoreLink(NotificationService.ID id, String reason) {
        // The reason argument is not used here; only error164 gets localized text, and every other
        // ID gets null.
        switch (id) {
            case error164:
                return Lang.get("notification.error164.text.aws.learn.more");
            default:
                return null;
        }
    }
}
