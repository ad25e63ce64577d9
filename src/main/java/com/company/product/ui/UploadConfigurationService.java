/*
 * Applies the http.max.upload.size setting to the embedded Catalina server returned by
 * Bootstrap.getCatalina, once at startup and again whenever the setting changes. Each application
 * is logged with the byte limit and whether applyMaxUploadSize reported it as applied.
 */
package com.company.product.ui;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;

@Component
public class UploadConfigurationService {
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private StandardServletMultipartResolver multipartResolver;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @PostConstruct
    public void init() {
        // Listener registration goes through the alerter here; the null argument then makes
        // applySetting read the stored value.
        alerter.addListenersForInstance(this);
        applySetting(null);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is("http.max.upload.size")) {
            return;
        }

        // The event carries the new value as text, which is parsed to a Long and passed on, so no
        // settings lookup is needed.
        applySetting(Long.valueOf(event.getNewValue()));
    }

    private void applySetting(@N final Long value) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // A non-null argument wins over the stored setting; only the startup call passes
                // null.
                final Long maxUploadBytes = value == null ? settingsService.getLongValue("http.max.upload.size") : value;
                final boolean wasApplied = Bootstrap.getCatalina().applyMaxUploadSize(maxUploadBytes);

                alerter.l7info(APPLIED, new Object[]{maxUploadBytes, Boolean.valueOf(wasApplied)});

                return null;
            }
        }.runAsMasterSystemNoException();
    }

    private static final String APPLIED = "services.spring.web.configuration.applied";
}
