/*
 * Registers itself with the alerter at startup as a tenant lifecycle listener. After a tenant is
 * enabled, it asks RegistrationService to set up the 30-day CRM bundle send, but only for the
 * master tenant and only when multitenancy mode is off. Scheduling errors are logged, not
 * propagated, so tenant enabling is never interrupted by them.
 */
package com.company.product.services.registration.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleService;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RegistrationEventHandlingService implements TenantLifecycleAware {

    @Qualifier("AlerterMain")
    @Autowired
    protected Alerter alerter;

    @Autowired
    private RegistrationService registrationService;
    @Autowired
    protected ScheduleService scheduleService;

    @SuppressWarnings("unused")
    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this); // work as tenant lifecycle listener
    }

    @Override
    public void tenantAfterEnable(final TenantLifecycleRequest tlr) {

        if(MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return;
        }

        if (tlr.isMasterTenant()) {
            // The called method itself returns early unless the second bundle was already sent and
            // data collection is enabled.
            try {
                registrationService.scheduleSendCrmBundleEvery30days();
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

}
