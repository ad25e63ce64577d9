/*
 * Forwards platform events to a syslog server, controlled by master-tenant settings. At startup
 * the enable flag is read as the master system. Enabling loads every syslog setting into a shared
 * configuration snapshot and subscribes rawEventListener to Event on the alerter, while disabling
 * unsubscribes it. Each delivered event reads the snapshot once and looks up the triggering user's
 * login. It then builds one syslog message and sends it through a new sender chosen by transport,
 * which is closed afterwards. Later changes to single settings replace the snapshot with a copy
 * carrying the new value.
 */
package com.company.product.services.util.expert.syslog.core;

import com.cloudbees.syslog.Facility;
import com.cloudbees.syslog.MessageFormat;
import com.cloudbees.syslog.Severity;
import com.cloudbees.syslog.SyslogMessage;
import com.cloudbees.syslog.sender.AbstractSyslogMessageSender;
import com.cloudbees.syslog.sender.TcpSyslogMessageSender;
import com.cloudbees.syslog.sender.UdpSyslogMessageSender;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.syslog.core.dto.SyslogConfiguration;
import com.company.product.services.util.expert.syslog.core.dto.SyslogEntry;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class SyslogIntegrationService {
    /**
     * Serves both as the logger for messages and errors and as the event source that
     * rawEventListener is subscribed to and removed from.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * Written only by initialize and read by handleRawEvent on whatever thread delivers events;
     * volatile so a disable is seen there without locking.
     */
    private volatile boolean useIntegration = false;

    /**
     * Static and shared. loadSettings replaces it as a whole, and onSettingChanged replaces it
     * with a copy that has one field changed.
     */
    private static volatile SyslogConfiguration loadedConfiguration = new SyslogConfiguration();

    /**
     * Kept in a field so alerter.on and alerter.un receive the same object; evaluating
     * this::handleRawEvent twice may create two distinct objects, and un could then fail to remove
     * what on added.
     */
    private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

    @PostConstruct
    private void init() {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                // An unset flag counts as false, so the integration stays off and nothing is
                // subscribed until the setting is turned on.
                SyslogIntegrationService.this.initialize(settingsService.getBooleanValue("system.events.use.syslog.integration", false));
            }
        }.runAsMasterSystemNoException();

        // Called only after the initial state is set, so a setting change handled by
        // onSettingChanged always finds useIntegration already initialized.
        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant()) { // syslog settings are handled for the master tenant only
            return;
        }

        String newValue = event.getNewValue();
        String name = event.getName();

        if ("system.events.use.syslog.integration".equals(name)) {
            // Boolean.valueOf gives true only for "true" in any letter case; null, "yes" or "1"
            // all give false, so clearing the setting disables the integration.
            Boolean enable = Boolean.valueOf(newValue);
            // Storing the same value again does nothing, so it neither logs again nor subscribes
            // the listener a second time.
            if (enable.equals(useIntegration)) {
                return;
            }

            // The settings below replace the live configuration, even while disabled.
            // Enabling reloads all of them anyway.
            initialize(enable);
        } else if ("system.events.syslog.host".equals(name)) {
            // Each branch builds a full copy and publishes it with one volatile write, so
            // handleRawEvent never sees a configuration with some fields changed and others not.
            loadedConfiguration = copyOf(loadedConfiguration).setHost(newValue);
        } else if ("system.events.syslog.port".equals(name)) {
            // A non-numeric value throws NumberFormatException before the assignment, leaving the
            // previous snapshot in place; for example "6514" gives port 6514 and null gives 514.
            loadedConfiguration = copyOf(loadedConfiguration).setPort(newValue == null ? 514 : Integer.parseInt(newValue));
        } else if ("system.events.syslog.transport".equals(name)) {
            // valueOf needs the exact constant name, so "TCP" works but "tcp" throws
            // IllegalArgumentException and the snapshot stays unchanged.
            loadedConfiguration = copyOf(loadedConfiguration).setTransport(newValue == null ? SyslogIntegrationConstants.TRANSPORT.UDP : SyslogIntegrationConstants.TRANSPORT.valueOf(newValue));
        } else if ("system.events.syslog.connect.timeout".equals(name)) {
            // Milliseconds; createSender applies it only to TCP and TLS senders.
            loadedConfiguration = copyOf(loadedConfiguration).setConnectTimeout(newValue == null ? 1000 : Integer.parseInt(newValue));
        } else if ("system.events.syslog.message.format".equals(name)) {
            loadedConfiguration = copyOf(loadedConfiguration).setMessageFormat(newValue == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT : MessageFormat.valueOf(newValue));
        } else if ("system.events.syslog.message.facility".equals(name)) {
            // The value is the numeric syslog facility code, for example "16" for local0; a null
            // value gives USER.
            loadedConfiguration = copyOf(loadedConfiguration).setMessageFacility(newValue == null ? Facility.USER : Facility.fromNumericalCode(Integer.parseInt(newValue)));
        } else if ("system.events.syslog.message.style".equals(name)) {
            loadedConfiguration = copyOf(loadedConfiguration).setMessageStyle(newValue == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE : SyslogIntegrationConstants.STYLE.valueOf(newValue));
        } else if ("system.events.syslog.message.app.name".equals(name)) {
            // Null is stored as is; createAppName falls back to the product name when sending.
            loadedConfiguration = copyOf(loadedConfiguration).setMessageApplicationName(newValue);
        } else if ("system.events.syslog.message.hostname".equals(name)) {
            // Null or empty makes createHostname use the local hostname captured by loadSettings.
            loadedConfiguration = copyOf(loadedConfiguration).setMessageHostname(newValue);
        }
    }

    /**
     * Settings are loaded before the flag is set and the listener is subscribed, so the first
     * forwarded event already uses them. When disabling, the flag drops first, so events still in
     * flight return early in handleRawEvent.
     */
    private void initialize(Boolean enable) {
        if (enable) {
            loadSettings();
        }

        useIntegration = enable;

        // The log arguments are the setting name and the snapshot's string form; when disabling
        // this is the last configuration that was loaded.
        alerter.l7info(enable ?
                        "services.expert.syslog.event.enabled"
                        : "services.expert.syslog.event.disabled",
                new Object[]{"system.events.use.syslog.integration", String.valueOf(loadedConfiguration)});

        if (enable) {
            alerter.on(Event.class, rawEventListener);
        } else {
            alerter.un(Event.class, rawEventListener);
        }
    }

    /**
     * Any failure, from reading settings or from parsing them, is logged and leaves the previous
     * snapshot untouched, and initialize still sets the flag to enabled afterwards.
     */
    private void loadSettings() {
        try {
            // The result is indexed in the order of these names, not the setter order below:
            // connect.timeout is index 7 and message.style index 8.
            List<String> values = settingsService.getValues("system.events.syslog.host"
                    , "system.events.syslog.port"
                    , "system.events.syslog.transport"
                    , "system.events.syslog.message.format"
                    , "system.events.syslog.message.facility"
                    , "system.events.syslog.message.app.name"
                    , "system.events.syslog.message.hostname"
                    , "system.events.syslog.connect.timeout"
                    , "system.events.syslog.message.style");

            // The local hostname is captured only here; copyOf carries it forward, and a null
            // hostname is replaced by a localized placeholder.
            String localHostname = NetUtils.getHostname();

            loadedConfiguration = new SyslogConfiguration()
                    .setHost(values.get(0))
                    .setPort(values.get(1) == null ? 514 : Integer.parseInt(values.get(1)))
                    .setTransport(values.get(2) == null ? SyslogIntegrationConstants.TRANSPORT.UDP : SyslogIntegrationConstants.TRANSPORT.valueOf(values.get(2)))
                    .setConnectTimeout(values.get(7) == null ? 1000 : Integer.parseInt(values.get(7)))
                    .setMessageFormat(values.get(3) == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_FORMAT : MessageFormat.valueOf(values.get(3)))
                    .setMessageFacility(values.get(4) == null ? Facility.USER : Facility.fromNumericalCode(Integer.parseInt(values.get(4))))
                    .setMessageApplicationName(values.get(5))
                    .setMessageHostname(values.get(6))
                    .setMessageStyle(values.get(8) == null ? SyslogIntegrationConstants.DEFAULT_MESSAGE_STYLE : SyslogIntegrationConstants.STYLE.valueOf(values.get(8)))
                    .setLocalHostname(localHostname == null ? Lang.get("services.expert.syslog.no.hostname") : localHostname);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Copies all ten fields, including localHostname, which has no setting of its own. A field
     * added to SyslogConfiguration must be copied here too, or each single-setting change would
     * drop it.
     */
    private static SyslogConfiguration copyOf(SyslogConfiguration configuration) {
        return new SyslogConfiguration()
                .setHost(configuration.getHost())
                .setPort(configuration.getPort())
                .setTransport(configuration.getTransport())
                .setConnectTimeout(configuration.getConnectTimeout())
                .setMessageFormat(configuration.getMessageFormat())
                .setMessageFacility(configuration.getMessageFacility())
                .setMessageApplicationName(configuration.getMessageApplicationName())
                .setMessageHostname(configuration.getMessageHostname())
                .setMessageStyle(configuration.getMessageStyle())
                .setLocalHostname(configuration.getLocalHostname());
    }

    /**
     * Only databaseEvent is used; an event without one is ignored.
     */
    private void handleRawEvent(Enum source, BasicEvent event, Event databaseEvent) {
        if (!useIntegration || databaseEvent == null) {
            return;
        }

        // Read into a local once, so the validity check and the send use the same snapshot even if
        // onSettingChanged replaces it in between.
        SyslogConfiguration configuration = loadedConfiguration;

        // An invalid snapshot drops the event without any log entry.
        if (!configuration.isValid()) {
            return;
        }

        String login = getUserLogin(databaseEvent);

        sendEvent(configuration, databaseEvent, login);
    }

    @Nullable
    private String getUserLogin(Event databaseEvent) {
        String login = null;

        try {
            // The lookup happens only for a valid triggering user id; otherwise login stays null
            // and the message is still sent.
            if (ValidationUtils.isValidId(databaseEvent.getTriggeredByUserId())) {
                login = authenticationService.getLogin(databaseEvent.getTriggeredByUserId());
            }
        } catch (AuthenticationServiceException e) {
            // A failed lookup is logged, and the event goes out with a null login instead of being
            // dropped.
            alerter.error(e);
        }
        return login;
    }

    private void sendEvent(SyslogConfiguration configuration, Event databaseEvent, String login) {
        // A new sender is created for every event and closed by try-with-resources. Only
        // IOException is caught here; FeatureNotSupportedException from toSeverity, createText or
        // createSender propagates to the event source.
        try (AbstractSyslogMessageSender sender = createSender(configuration)) {
            SyslogMessage message = new SyslogMessage()
                    .withAppName(createAppName(configuration.getMessageApplicationName()))
                    .withFacility(configuration.getMessageFacility())
                    .withHostname(createHostname(configuration.getMessageHostname(), configuration.getLocalHostname()))
                    .withSeverity(toSeverity(databaseEvent.getSeverity()))
                    .withTimestamp(databaseEvent.getAdded().getMillis())
                    .withMsgId(databaseEvent.getName())
                    .withMsg(createText(databaseEvent, login, configuration.getMessageStyle()));

            // Server address and format are set on this fresh sender, so they apply to this single
            // send only.
            sender.setSyslogServerHostname(configuration.getHost());
            sender.setSyslogServerPort(configuration.getPort());
            sender.setMessageFormat(configuration.getMessageFormat());

            sender.sendMessage(message);
        } catch (IOException e) {
            alerter.error(e);
        }
    }

    /**
     * Both styles carry the same five values in the same order: event name, tenant identifier,
     * login, title and description. TEXT fills a localized template, while JSON serializes a
     * SyslogEntry with the shared non-pretty Gson instance, giving single-line output.
     */
    private static String createText(Event databaseEvent, String login, SyslogIntegrationConstants.STYLE style) {
        String text;

        switch (style) {
            case TEXT: {
                text = Lang.get("services.expert.syslog.event.text",
                        databaseEvent.getName(),
                        MultitenancyInfoService.getTenantIdentifier(),
                        login,
                        databaseEvent.getTitle(),
                        databaseEvent.getDescription());
            }
            break;
            case JSON: {
                SyslogEntry entry = new SyslogEntry(databaseEvent.getName()
                        , MultitenancyInfoService.getTenantIdentifier()
                        , login
                        , databaseEvent.getTitle()
                        , databaseEvent.getDescription());

                text = SerializationUtils.getSharedGsonNonPrettyInstance().toJson(entry);
            }
            break;
            default: {
                throw new FeatureNotSupportedException("unsupported message style: " + style);
            }
        }

        return text;
    }

    private String createHostname(@N String hostname, String localHostname) {
        // Spaces become underscores because RFC 5424 header fields may not contain spaces; for
        // example "mail server 1" is sent as "mail_server_1".
        String name = hostname == null || hostname.isEmpty() ? localHostname : hostname;
        return name.replace(" ", "_");
    }

    private static String createAppName(@N String appName) {
        // Falls back to the product name when the setting is null or empty; a name such as "Acme
        // Suite" becomes "Acme_Suite".
        String name = appName == null || appName.isEmpty() ? VersionService.getProductVersion().getProductName() : appName;
        return name.replace(" ", "_");
    }

    /**
     * Maps the four platform severities one-to-one, with INFO becoming INFORMATIONAL; any other
     * value throws and aborts the send.
     */
    private Severity toSeverity(PlatformEventConstants.SEVERITY severity) {
        Severity syslogSeverity;

        switch (severity) {
            case DEBUG: {
                syslogSeverity = Severity.DEBUG;
            }
            break;
            case INFO: {
                syslogSeverity = Severity.INFORMATIONAL;
            }
            break;
            case WARNING: {
                syslogSeverity = Severity.WARNING;
            }
            break;
            case ERROR: {
                syslogSeverity = Severity.ERROR;
            }
            break;
            default: {
                throw new FeatureNotSupportedException("unsupported severity: " + severity);
            }
        }

        return syslogSeverity;
    }

    private static AbstractSyslogMessageSender createSender(SyslogConfiguration configuration) {
        // UDP gets a plain sender with no connect timeout. TCP and TLS share
        // TcpSyslogMessageSender, and SSL is switched on only for TLS.
        SyslogIntegrationConstants.TRANSPORT transport = configuration.getTransport();

        AbstractSyslogMessageSender sender;

        switch (transport) {
            case UDP: {
                sender = new UdpSyslogMessageSender();
            }
            break;
            case TCP:
            case TLS: {
                TcpSyslogMessageSender tcpSender = new TcpSyslogMessageSender();
                tcpSender.setSsl(transport == SyslogIntegrationConstants.TRANSPORT.TLS);
                tcpSender.setMaxRetryCount(0); // no retries: sending must not wait after a connection error
                // Taken from the snapshot, 1000 ms unless configured, so an unreachable server
                // blocks the sending thread for at most about that long per event.
                tcpSender.setSocketConnectTimeoutInMillis(configuration.getConnectTimeout());

                sender = tcpSender;
            }
            break;
            default: {
                throw new FeatureNotSupportedException("unsupported transport: " + transport);
            }
        }

        return sender;
    }
}
