/*
 * Supplies Proxmox help text for plugin event notifications: for notification ID error164 it
 * returns a localized Proxmox learn-more string, and every other ID falls through to the base
 * class behaviour.
 */
package com.company.product.hypervisors.proxmox.event;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.integration.AbstractPluginEventIntegration;

import org.springframework.stereotype.Service;

@Service
public class ProxmoxPluginEventIntegration extends AbstractPluginEventIntegration {

    @Override
    protected String getLearnMoreLink(NotificationService.ID id, String reason) {
        // Only error164 has a case, and there is no default, so any other ID leaves the switch and
        // reaches the superclass call.
        switch (id) {
            case error164:
                return Lang.get("notification.error164.text.proxmox.learn.more");
        }
        return super.getLearnMoreLink(id, reason);
    }
}
