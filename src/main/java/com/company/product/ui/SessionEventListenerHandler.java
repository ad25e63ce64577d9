/*
 * Ties a setting to servlet session timeouts. The Spring bean reads system.auth.logout.delay at
 * startup and on each change into a static field, and the nested SessionEventListener, which the
 * servlet container calls, applies it to every new session. The two share only the static volatile
 * logoutDelay and logger, so the listener needs no injection and picks up a new value on the next
 * session created. Until init has run, the delay is 0 and logging is skipped.
 */
package com.company.product.ui;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;
import jakarta.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SessionEventListenerHandler {

    public static class SessionEventListener implements HttpSessionListener {

        @Override
        public void sessionCreated(final HttpSessionEvent se) {
            final HttpSession session = se.getSession();
            if (session != null) {
                // setMaxInactiveInterval takes seconds, so a delay of 30 gives 1800; a value of 0
                // or less means the session never times out.
                session.setMaxInactiveInterval(60 * logoutDelay);
                log("ui.session.http.session.created", se);
            }
        }

        @Override
        public void sessionDestroyed(HttpSessionEvent se) {
            log("ui.session.http.session.destroyed", se);
        }

        private void log(final String messageKey, final HttpSessionEvent se) {
            // Copied to a local so the null check and the call use the same reference.
            final Logger l = logger;
            if (l != null) {
                l.info(Lang.get(messageKey, new Object[]{se.getSession().getId()}));
            }
        }
    }


    @Autowired
    private EventService eventService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static volatile int logoutDelay = 0;
    private static volatile Logger logger;


    public SessionEventListenerHandler() {
    }

    /**
     * Listeners are registered before the initial read, and the logger is set so that sessions
     * created afterwards are logged.
     */
    @PostConstruct
    private void init() {
        eventService.addListenersForInstance(this);
        logger = alerter.getLogger();
        loadSetting();
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is("system.auth.logout.delay")) {
            return;
        }
        // A cleared setting falls back to 0.
        logoutDelay = event.getNewValue() == null ? 0 : Integer.parseInt(event.getNewValue());
    }

    private void loadSetting() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                final String delay = settingsService.getValue("system.auth.logout.delay");
                logoutDelay = delay != null ? Integer.parseInt(delay) : 0;

                return null;
            }
        }.runAsMasterSystemNoException();
    }
}
