/*
 * Keeps one SNMP configuration in memory and sends a trap for each stored event while the
 * integration is on. init reads the enable setting as the master system, and setting changes later
 * switch the event subscription on or off or reload the configuration. The flag and configuration
 * are volatile, and each event reads the configuration reference once, so a reload during a send
 * cannot mix old and new values. Each trap opens and closes its own transport.
 */
package com.company.product.services.util.expert.snmp.core;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.core.AuthenticationServiceException;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.snmp.core.dto.SnmpConfiguration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.NetUtils;
import com.company.product.utils.ValidationUtils;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.TransportMapping;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthHMAC128SHA224;
import org.snmp4j.security.AuthHMAC192SHA256;
import org.snmp4j.security.AuthHMAC256SHA384;
import org.snmp4j.security.AuthHMAC384SHA512;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.AuthenticationProtocol;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.PrivacyProtocol;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TcpAddress;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultTcpTransportMapping;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Forwards stored events as SNMP traps (v2c with a community, v3 with a user), configured by the
 * system.events.snmp.* settings of the master tenant, as SyslogIntegrationService forwards them to
 * syslog. No product MIB ships: a trap is sent under the generic SNMPv2 trap arc, with the event's
 * text bound to it beside the system group values.
 */
@Service
public class SnmpIntegrationService {
    /**
     * The generic trap arc serves both as the snmpTrapOID value and as the variable that carries
     * the event text.
     */
    private static final OID EVENT_TRAP_OID = new OID(SnmpConstants.snmpTraps);

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * False until initialize runs; only initialize writes it.
     */
    private volatile boolean useIntegration = false;

    /**
     * An empty configuration until the first load; each successful load replaces it as a whole and
     * it is never changed in place.
     */
    private volatile SnmpConfiguration loadedConfiguration = new SnmpConfiguration();

    /**
     * One listener instance is kept so that un removes the very object that on registered; a fresh
     * method reference would be a different object.
     */
    private final GenericEventListener<BasicEvent> rawEventListener = this::handleRawEvent;

    /**
     * The enable setting is read as the master system because the SNMP settings are kept for the
     * master tenant. The instance's annotated listener methods are then registered with the
     * alerter.
     */
    @PostConstruct
    private void init() {
        new RunAsClosureNoReturn() {
            @Override
            public void execute() throws Exception {
                SnmpIntegrationService.this.initialize(settingsService.getBooleanValue("system.events.use.snmp.integration", false));
            }
        }.runAsMasterSystemNoException();

        alerter.addListenersForInstance(this);
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!MultitenancyInfoService.isMasterTenant()) { // SNMP settings are handled for the master tenant only
            return;
        }

        String name = event.getName();

        if ("system.events.use.snmp.integration".equals(name)) {
            // Boolean.valueOf gives true only for "true", ignoring case, and false for null or any
            // other text. initialize runs only on a real change, so repeating the current value
            // neither logs nor subscribes again.
            Boolean enable = Boolean.valueOf(event.getNewValue());
            if (!enable.equals(useIntegration)) {
                initialize(enable);
            }
        } else if (name.startsWith("system.events.snmp.") && useIntegration) {
            loadSettings();
        }
    }

    /**
     * Settings load before the flag is set, so the first event after enabling sees the new
     * configuration. A failed load keeps the previous configuration but still enables.
     */
    private void initialize(Boolean enable) {
        if (enable) {
            loadSettings();
        }

        useIntegration = enable;

        alerter.l7info(enable ?
                        "services.expert.snmp.event.enabled"
                        : "services.expert.snmp.event.disabled",
                new Object[]{"system.events.use.snmp.integration", String.valueOf(loadedConfiguration)});

        if (enable) {
            alerter.on(Event.class, rawEventListener);
        } else {
            alerter.un(Event.class, rawEventListener);
        }
    }

    private void loadSettings() {
        try {
            // Values return in argument order, and the indices 0 to 17 below depend on it, so a
            // new setting must be appended or every index shifted.
            List<String> values = settingsService.getValues("system.events.snmp.host"
                    , "system.events.snmp.port"
                    , "system.events.snmp.transport"
                    , "system.events.snmp.request.timeout"
                    , "system.events.snmp.request.retries"
                    , "system.events.snmp.version"
                    , "system.events.snmp.local.engine.id"
                    , "system.events.snmp.sys.name"
                    , "system.events.snmp.sys.contact"
                    , "system.events.snmp.sys.location"
                    , "system.events.snmp.sys.description"
                    , "system.events.snmp.community.string"
                    , "system.events.snmp.username"
                    , "system.events.snmp.password"
                    , "system.events.snmp.encryption.password"
                    , "system.events.snmp.security.level"
                    , "system.events.snmp.authentication.protocol"
                    , "system.events.snmp.privacy.protocol");

            // The local engine id has no default: one is made once and kept.
            String engineId = values.get(6);
            // An id is created only when none is stored and saved with setValueSilent, so later
            // loads reuse the same engine id. It round-trips through its hex string form.
            if (engineId == null) {
                engineId = new OctetString(MPv3.createLocalEngineID()).toHexString();
                settingsService.setValueSilent("system.events.snmp.local.engine.id", engineId);
            }

            String localHostname = NetUtils.getHostname();

            // Defaults are port 162, UDP, a 1000 timeout, 0 retries and v2c. The host is resolved
            // here, so an unresolvable name, a non-numeric number or an unknown constant fails the
            // whole load and the previous configuration stays.
            loadedConfiguration = new SnmpConfiguration()
                    .setHost(values.get(0))
                    .setResolvedHost(values.get(0) == null ? null : InetAddress.getByName(values.get(0)))
                    .setPort(values.get(1) == null ? 162 : Integer.parseInt(values.get(1)))
                    .setTransport(values.get(2) == null ? SnmpIntegrationConstants.TRANSPORT.UDP : SnmpIntegrationConstants.TRANSPORT.valueOf(values.get(2)))
                    .setRequestTimeoutWithRetries(values.get(3) == null ? 1000 : Integer.parseInt(values.get(3)))
                    .setRetries(values.get(4) == null ? 0 : Integer.parseInt(values.get(4)))
                    .setVersion(values.get(5) == null ? SnmpIntegrationConstants.DEFAULT_VERSION : SnmpIntegrationConstants.VERSION.valueOf(values.get(5)))
                    .setLocalEngineId(OctetString.fromHexString(engineId).getValue())
                    .setSysName(values.get(7))
                    .setSysContact(values.get(8))
                    .setSysLocation(values.get(9))
                    .setSysDescription(values.get(10))
                    .setLocalHostname(localHostname == null ? Lang.get("services.expert.syslog.no.hostname") : localHostname)
                    .setCommunityString(values.get(11))
                    .setUsername(values.get(12))
                    .setPassword(values.get(13))
                    .setEncryptionPassword(values.get(14))
                    .setSecurityLevel(values.get(15) == null ? SnmpIntegrationConstants.DEFAULT_SECURITY_LEVEL : SnmpIntegrationConstants.SECURITY_LEVEL.valueOf(values.get(15)))
                    .setAuthenticationProtocol(values.get(16) == null ? SnmpIntegrationConstants.DEFAULT_AUTHENTICATION_PROTOCOL : SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL.valueOf(values.get(16)))
                    .setPrivacyProtocol(values.get(17) == null ? SnmpIntegrationConstants.DEFAULT_PRIVACY_PROTOCOL : SnmpIntegrationConstants.PRIVACY_PROTOCOL.valueOf(values.get(17)));
        } catch (Throwable t) {
            // Any failure keeps the previous configuration.
            alerter.error(t);
        }
    }

    /**
     * Returns without sending when the integration is off, when no stored event is given, or when
     * the configuration reports itself invalid.
     */
    private void handleRawEvent(Enum source, BasicEvent event, Event databaseEvent) {
        SnmpConfiguration configuration = loadedConfiguration;
        if (!useIntegration || databaseEvent == null || !configuration.isValid()) {
            return;
        }

        String login = null;
        try {
            // A login is looked up only for a valid user id. A failed lookup is logged and the
            // trap is still sent, with a null login.
            if (ValidationUtils.isValidId(databaseEvent.getTriggeredByUserId())) {
                login = authenticationService.getLogin(databaseEvent.getTriggeredByUserId());
            }
        } catch (AuthenticationServiceException e) {
            alerter.error(e);
        }

        // The message gets the event name, tenant, login, title and description in that order, and
        // the result is the trap text.
        sendTrap(configuration, Lang.get("services.expert.snmp.event.text",
                databaseEvent.getName(),
                MultitenancyInfoService.getTenantIdentifier(),
                login,
                databaseEvent.getTitle(),
                databaseEvent.getDescription()));
    }

    private void sendTrap(SnmpConfiguration configuration, String text) {
        boolean v3 = configuration.getVersion() == SnmpIntegrationConstants.VERSION.V3;
        // v3 needs a ScopedPDU, while v2c uses a plain PDU; both are sent as NOTIFICATION.
        PDU pdu = v3 ? new ScopedPDU() : new PDU();
        pdu.setType(PDU.NOTIFICATION);
        // JVM uptime in milliseconds divided by 10 gives TimeTicks in hundredths of a second:
        // 123456 ms becomes 12345 ticks.
        pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(ManagementFactory.getRuntimeMXBean().getUptime() / 10)));
        pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, EVENT_TRAP_OID));
        // sysName falls back to the local hostname, contact and location to empty text, and
        // sysDescr to the product name; an empty setting counts as unset.
        pdu.add(new VariableBinding(SnmpConstants.sysName, new OctetString(orDefault(configuration.getSysName(), configuration.getLocalHostname()))));
        pdu.add(new VariableBinding(SnmpConstants.sysContact, new OctetString(orDefault(configuration.getSysContact(), ""))));
        pdu.add(new VariableBinding(SnmpConstants.sysLocation, new OctetString(orDefault(configuration.getSysLocation(), ""))));
        pdu.add(new VariableBinding(SnmpConstants.sysDescr, new OctetString(orDefault(configuration.getSysDescription(), VersionService.getProductVersion().getProductName()))));
        pdu.add(new VariableBinding(EVENT_TRAP_OID, new OctetString(text)));

        // The address type follows the transport, so a TCP transport gets a TcpAddress and UDP a
        // UdpAddress for the same resolved host and port.
        IpAddress address = configuration.getTransport() == SnmpIntegrationConstants.TRANSPORT.TCP
                ? new TcpAddress(configuration.getResolvedHost(), configuration.getPort())
                : new UdpAddress(configuration.getResolvedHost(), configuration.getPort());

        // A new session is opened and closed for every event, as the syslog sender is.
        try (TransportMapping<?> transport = configuration.getTransport() == SnmpIntegrationConstants.TRANSPORT.TCP
                ? new DefaultTcpTransportMapping() : new DefaultUdpTransportMapping();
             Snmp snmp = new Snmp(transport)) {
            Target<IpAddress> target;
            if (v3) {
                // The local engine id serves both as the USM's engine id and as the target's
                // authoritative engine id.
                OctetString engineId = new OctetString(configuration.getLocalEngineId());
                USM usm = new USM(SecurityProtocols.getInstance(), engineId, 0);
                // The default MPv3 model is swapped for one built on this USM, so the user added
                // below is the one the send uses.
                snmp.getMessageDispatcher().removeMessageProcessingModel(snmp.getMessageProcessingModel(MPv3.ID));
                snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
                // Without user information the empty user name is registered and used.
                OctetString user = new OctetString(configuration.hasUserInfo() ? configuration.getUsername() : "");
                usm.addUser(user, engineId, createUser(user, configuration));
                target = new UserTarget<>(address, user, engineId.getValue(), toSecurityLevel(configuration.getSecurityLevel()));
            } else {
                // v2c is set explicitly and sends the configured community string.
                CommunityTarget<IpAddress> communityTarget = new CommunityTarget<>(address, new OctetString(configuration.getCommunityString()));
                communityTarget.setVersion(SnmpConstants.version2c);
                target = communityTarget;
            }
            // Timeout and retries apply per target and are taken as stored, with no further
            // conversion.
            target.setTimeout(configuration.getRequestTimeoutWithRetries());
            target.setRetries(configuration.getRetries());
            snmp.notify(pdu, target);
        } catch (IOException e) {
            alerter.error(e);
        }
    }

    /**
     * NO_AUTH_NO_PRIV uses no protocols, AUTH_NO_PRIV an authentication protocol with the
     * password, and AUTH_PRIV adds a privacy protocol with the encryption password. Each chosen
     * protocol is added to the shared SecurityProtocols instance that the USM was built with, on
     * every send.
     */
    private static UsmUser createUser(OctetString user, SnmpConfiguration configuration) {
        SnmpIntegrationConstants.SECURITY_LEVEL level = configuration.getSecurityLevel();
        if (level == SnmpIntegrationConstants.SECURITY_LEVEL.NO_AUTH_NO_PRIV) {
            return new UsmUser(user, null, null, null, null);
        }
        AuthenticationProtocol authentication = switch (configuration.getAuthenticationProtocol()) {
            case MD5 -> new AuthMD5();
            case SHA -> new AuthSHA();
            case SHA224 -> new AuthHMAC128SHA224();
            case SHA256 -> new AuthHMAC192SHA256();
            case SHA384 -> new AuthHMAC256SHA384();
            case SHA512 -> new AuthHMAC384SHA512();
        };
        SecurityProtocols.getInstance().addAuthenticationProtocol(authentication);
        if (level == SnmpIntegrationConstants.SECURITY_LEVEL.AUTH_NO_PRIV) {
            return new UsmUser(user, authentication.getID(), new OctetString(configuration.getPassword()), null, null);
        }
        PrivacyProtocol privacy = switch (configuration.getPrivacyProtocol()) {
            case DES -> new PrivDES();
            case AES128 -> new PrivAES128();
            case AES192 -> new PrivAES192();
            case AES256 -> new PrivAES256();
        };
        SecurityProtocols.getInstance().addPrivacyProtocol(privacy);
        return new UsmUser(user, authentication.getID(), new OctetString(configuration.getPassword()),
                privacy.getID(), new OctetString(configuration.getEncryptionPassword()));
    }

    /**
     * Maps the setting onto snmp4j's numeric security levels for the UserTarget.
     */
    private static int toSecurityLevel(SnmpIntegrationConstants.SECURITY_LEVEL level) {
        return switch (level) {
            case NO_AUTH_NO_PRIV -> SecurityLevel.NOAUTH_NOPRIV;
            case AUTH_NO_PRIV -> SecurityLevel.AUTH_NOPRIV;
            case AUTH_PRIV -> SecurityLevel.AUTH_PRIV;
        };
    }

    /**
     * Null and empty both count as unset, so an empty setting gets the default, for example the
     * hostname as sysName.
     */
    private static String orDefault(String value, String defaultValue) {
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
