/*
 * Keeps the process-wide Azure blob endpoint override in step with a system setting. After
 * injection it registers itself with the event service. Each change to that setting made in the
 * master tenant is checked before it is stored in a static field of AzureBlobUtils. An invalid
 * template raises a warning alert and leaves the current override as it was.
 */
package com.company.product.hypervisors.azure.discovery.core;

import com.company.product.hypervisors.azure.discovery.core.util.AzureBlobUtils;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class AzureEventHandlingService {
    @Autowired
    private EventService eventService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @PostConstruct
    private void init() {
        // Runs after injection, so eventService is available; it registers this instance's
        // @EventListener methods.
        eventService.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Changes seen in other tenants are ignored, so only the master tenant can change the
        // shared override.
        if (!MultitenancyInfoService.isMasterTenant()) return; // system scope only

        if ("system.azure.override.blob.endpoint".equals(event.getName())) {
            String newValue = event.getNewValue();
            if (!isValidOverrideBlobEndpoint(newValue)) {
                alerter.l7warn(
                        "azure.services.discovery.override.blob.endpoint.invalid",
                        "system.azure.override.blob.endpoint",
                        newValue
                );
                return;
            }

            // The field is static, so one value applies to every tenant in the process; a null or
            // empty value is stored too.
            AzureBlobUtils.overriddenBlobEndpoint = newValue;
        }
    }

    /**
     * Null or empty is valid; otherwise the template must contain exactly one "%s". For "acct-%s",
     * the first match is at 5 and a search from 7 finds none, so it passes. For "%s-%s", the first
     * match is at 0 and a search from 2 finds one at 3, so it fails.
     */
    private boolean isValidOverrideBlobEndpoint(String endpointTemplate) {
        if (endpointTemplate == null || endpointTemplate.isEmpty()) return true;

        final int first = endpointTemplate.indexOf("%s");
        if (first < 0) return false; // there is no %s

        return endpointTemplate.indexOf("%s", first+2) < 0;
    }
}
