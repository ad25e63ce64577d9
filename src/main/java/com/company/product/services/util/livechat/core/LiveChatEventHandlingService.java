/*
 * Counts live chat session starts in a tenant setting, and skips counting while the live chat
 * enable setting is false. init hands the instance to the alerter, which routes session-started
 * events to the annotated listener. Each event reads the stored count and writes it back increased
 * by one.
 */
package com.company.product.services.util.livechat.core;

import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.livechat.core.event.LiveChatSessionStartedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Counts the live chat sessions users start from the console (the product usage statistics read
 * the count), while live chat is enabled.
 */
@Service
public class LiveChatEventHandlingService implements TenantLifecycleAware {

    /**
     * Static, so every instance in this JVM shares one monitor.
     */
    private static final Object LOCK = new Object();

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @PostConstruct
    private void init() {
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onLiveChatSessionStarted(LiveChatSessionStartedEvent event) {
        try {
            // The enable setting defaults to true, so a tenant that never set it still counts
            // sessions.
            if (!settingsService.getBooleanValue(SettingsConstants.SYSTEM_LIVE_CHAT_ENABLE, true)) {
                return;
            }
            // Serialized so concurrent sessions are all counted.
            synchronized (LOCK) {
                // A missing count reads as 0, so the first session stores 1.
                int count = settingsService.getIntegerValue(SettingsConstants.SYSTEM_PRODUCT_USAGE_LIVE_CHAT_STARTED_COUNT, 0);
                settingsService.setValueSilent(SettingsConstants.SYSTEM_PRODUCT_USAGE_LIVE_CHAT_STARTED_COUNT, String.valueOf(count + 1));
            }
        } catch (Exception e) {
            // Any failure is reported to the alerter instead of reaching the event's publisher.
            alerter.error(e);
        }
    }
}
