/*
 * Registers itself with the EventService after construction. When the hostname override setting
 * changes on the master tenant, it copies the new value into the static
 * WasabiUtils.overriddenHostname.
 */
package com.company.product.hypervisors.wasabi.discovery.core;

import com.company.product.hypervisors.wasabi.discovery.core.util.WasabiUtils;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.events.SettingChangedEvent;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WasabiEventHandlingService {

    @Autowired
    private EventService eventService;

    @PostConstruct
    private void init() {
        // Registration runs after injection, because eventService is null until then. Without this
        // call, onSettingChanged is not registered with the EventService.
        eventService.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // The static field is shared by every tenant in the JVM, so only the master tenant's
        // setting changes are allowed to update it.
        if (!MultitenancyInfoService.isMasterTenant()) {
            return;
        }

        if ("system.wasabi.override.hostname".equals(event.getName())) {
            WasabiUtils.overriddenHostname = event.getNewValue();
        }
    }

}
