package com.company.product.services.bandwidth.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import com.company.product.services.event.annotations.EventListener;
import org.springframework.stereotype.Service;

/**
 * Reacts to changes of the bandwidth throttling settings: a new processing frequency
 * (system.bandwidth.throttling.frequency) replaces the allocator's periodic task at once, without
 * waiting for a restart. Takes part in the tenant life cycle so that it is ready with the tenant.
 */
@Service("bandwidthThrottlingEventHandlingService")
public class BandwidthThrottlingEventHandlingService implements TenantLifecycleAware {

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private BandwidthAllocationService bandwidthAllocationService;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @EventListener
    public void onSettingChanged(SettingChangedEvent event) {
        // the processing task runs for all tenants and is owned by the master tenant
        if (!event.is(SettingsConstants.SYSTEM_BANDWIDTH_THROTTLING_FREQUENCY) || !MultitenancyInfoService.isMasterTenant()) {
            return;
        }
        try {
            int frequency = event.getNewValue() == null ? 0 : Integer.parseInt(event.getNewValue().trim());
            alerter.l7info("services.bandwidth.throttling.frequency.changed", frequency);
            bandwidthAllocationService.applySchedule(frequency);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
