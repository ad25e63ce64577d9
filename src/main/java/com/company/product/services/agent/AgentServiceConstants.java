/*
 * Fixed names for the agent (id file, executable, certificate, service names, port) plus REASON,
 * which maps each failure cause to a localized message. Each REASON holds a message key and
 * optional parameters. Every parameter is passed through Lang.get, and the message key is then
 * resolved with those results. getDescription(username, port) adds caller data for a few reasons.
 */
package com.company.product.services.agent;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.version.VersionService;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public class AgentServiceConstants {

    public static final String BHSVC_ID = "bhsvc.id";
    public static final String BHSVC_EXE = "bhsvc.exe";
    public static final String PORT_3260 = "3260";
    public static final String CERTIFICATE = "certificate.pem";
    /**
     * Built once when the class initializes, from the company name VersionService reports, so
     * loading this class calls VersionService.
     */
    public static final String SERVICE_NAME = MessageFormat.format("{0} Configuration Service", VersionService.getProductVersion().getCompany());
    public static final String VM_AGENT_SERVICE_NAME = "bhsvc";
    /**
     * Used as a parameter and in getDescription so the requirements link text is localized
     * alongside the message.
     */
    private static final String LINK_REQUIREMENTS_KEY = "services.rts.link.requirements";

    /**
     * Several constants share one message key and differ only in parameters or in how
     * getDescription(username, port) formats them; SERVICE_NOT_STARTED, for example, reads the
     * same as GENERIC.
     */
    public enum REASON {
        STOPPED("services.rts.error.stopped"),
        INVALID_CREDENTIAL("services.rts.recovery.server.credentials"),
        SERVICE_TIMEOUT("services.rts.error.service.start"),
        FREE_SPACE("services.rts.error.free.space"),
        CONNECTION_TIMEOUT("services.rts.recovery.server.connection.timeout", LINK_REQUIREMENTS_KEY),
        /**
         * Never used directly by callers' timeout handling; getDescription substitutes its text
         * for CONNECTION_TIMEOUT when a port is given.
         */
        CONNECTION_TIMEOUT_WITH_PORT("services.rts.recovery.server.ssh.disabled", LINK_REQUIREMENTS_KEY),
        SSH_DISABLED("services.rts.recovery.server.ssh.disabled", LINK_REQUIREMENTS_KEY),
        ALREADY_EXISTS("services.rts.error.agent.exists"),
        /**
         * Like every parameter, this path goes through Lang.get before being placed in the
         * message.
         */
        AGENT_EXISTS_BHSVC_ID_NOT_EXISTS("services.rts.error.agent.exists.bhsvc.id.not.exists", "/opt/examplevendor/agent"),
        VMAGENT_ALREADY_EXISTS("services.rts.error.vm.agent.exists"),
        GENERIC("services.rts.error.generic"),
        UNSUPPORTED_OS("services.rts.error.os.not.supported", LINK_REQUIREMENTS_KEY),
        PASSWORD_EXPIRED("services.rts.error.password.expired", LINK_REQUIREMENTS_KEY),
        /**
         * USER_NOT_SUDO has no parameters; the username and link are filled in later by
         * getDescription(username, port) with MessageFormat.
         */
        USER_NOT_SUDO("services.rts.error.user.not.sudo"), SUDO_NOT_INSTALLED("services.rts.error.sudo.not.installed"),
        FIREWALLD_ENABLED("services.rts.error.firewall.running", "FirewallD", LINK_REQUIREMENTS_KEY),
        PAM_REQUIRED("services.rts.error.insufficient.permissions", "services.rts.link.permissions"),
        PARTED_NOT_INSTALLED("services.rts.error.utility.not.installed", "parted", LINK_REQUIREMENTS_KEY),
        PARTED_PERM_REQUIRED("services.rts.error.utility.permissions"),
        FDISK_NOT_INSTALLED("services.rts.error.utility.not.installed", "fdisk", LINK_REQUIREMENTS_KEY),
        FDISK_PERM_REQUIRED("services.rts.error.utility.permissions"),
        ISCSI_NOT_INSTALLED("services.rts.error.utility.not.installed", "iSCSI Initiator", LINK_REQUIREMENTS_KEY),
        ISCSI_NOT_RUN("services.rts.error.service.not.run", "iscsi", LINK_REQUIREMENTS_KEY),
        /**
         * The permission reasons carry no parameters because getDescription(username, port)
         * supplies the username, utility name and link itself.
         */
        ISCSID_PERM_REQUIRED("services.rts.error.utility.permissions"), ISCSIADM_PERM_REQUIRED("services.rts.error.utility.permissions"),
        SELINUX_ENABLED("services.rts.error.firewall.running", "SELinux", LINK_REQUIREMENTS_KEY),
        SERVICE_NOT_STARTED("services.rts.error.generic"), TCP9445_BLOCKED("services.rts.error.port.closed", "TCP:9445", LINK_REQUIREMENTS_KEY),
        PASSWORD_AUTHENTICATION_FAILED("services.rts.error.password.required", LINK_REQUIREMENTS_KEY),
        MSISCSI_NOT_INSTALLED("services.rts.error.utility.not.installed", "ISCSI Initiator", LINK_REQUIREMENTS_KEY),
        MSISCSI_NOT_RUN("services.rts.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS_KEY),
        MSISCSI_DETECTION_ERROR("services.rts.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS_KEY),
        NET_NOT_FOUND("services.rts.error.utility.not.installed", "net.exe", LINK_REQUIREMENTS_KEY),
        NET_DETECTION_ERROR("services.rts.error.utility.not.installed", "net.exe", LINK_REQUIREMENTS_KEY),
        USER_NOT_ADMIN("services.rts.error.insufficient.permissions", "services.rts.link.permissions"),
        FIREWALL_ENABLED("services.rts.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS_KEY),
        POWERSHELL_2_REQUIRED("services.rts.error.powershell.version"),
        SMB2_REQUIRED("services.rts.error.smb2.required", LINK_REQUIREMENTS_KEY),
        SHARES_DISABLED("services.rts.error.administrative.shares.required", LINK_REQUIREMENTS_KEY),
        ACCESS_DENIED("services.rts.error.access.denied"),
        NET_ACCESS_DENIED("services.rts.error.utility.permissions"),
        LOGON_TYPE_NOT_GRANTED("services.rts.error.logon.not.granted"),
        MSADWS_NOT_INSTALLED("services.rts.error.utility.not.installed", "AD Web Service", LINK_REQUIREMENTS_KEY),
        MSADWS_NOT_RUN("services.rts.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS_KEY),
        MSADWS_DETECTION_ERROR("services.rts.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS_KEY),
        WINDOWS_ERROR_1330("services.rts.win.error.1330");

        /**
         * Both fields are fixed per constant and shared by every caller.
         */
        private final String descriptionKey;
        private final String[] parameters;

        /**
         * With no parameters given, varargs yields an empty array, which getDescription treats as
         * "no arguments".
         */
        REASON(final String descriptionKey, String... parameters) {
            this.descriptionKey = descriptionKey;
            this.parameters = parameters;
        }

        /**
         * The port is only tested for null and never inserted into text: CONNECTION_TIMEOUT with
         * port 22 returns CONNECTION_TIMEOUT_WITH_PORT's text, with null it returns its own. The
         * username is used only by the cases listed below.
         */
        public String getDescription(final String username, final Integer port) {
            String s;
            switch (this) {
                case CONNECTION_TIMEOUT:
                    s = Objects.nonNull(port) ? CONNECTION_TIMEOUT_WITH_PORT.getDescription() : getDescription();
                    break;
                case USER_NOT_SUDO:
                case ACCESS_DENIED:
                    // The localized text is itself a pattern: {0} gets the username and {1} the
                    // requirements link.
                    s = MessageFormat.format(getDescription(), username, Lang.get(LINK_REQUIREMENTS_KEY));
                    break;
                case PARTED_PERM_REQUIRED:
                    // For the utility-permission reasons, {0} is the username, {1} the utility
                    // name and {2} the link; the same key serves all five utilities.
                    s = MessageFormat.format(getDescription(), username, "parted", Lang.get(LINK_REQUIREMENTS_KEY));
                    break;
                case FDISK_PERM_REQUIRED:
                    s = MessageFormat.format(getDescription(), username, "fdisk", Lang.get(LINK_REQUIREMENTS_KEY));
                    break;
                case ISCSID_PERM_REQUIRED:
                    s = MessageFormat.format(getDescription(), username, "iscsid", Lang.get(LINK_REQUIREMENTS_KEY));
                    break;
                case ISCSIADM_PERM_REQUIRED:
                    s = MessageFormat.format(getDescription(), username, "iscsiadm", Lang.get(LINK_REQUIREMENTS_KEY));
                    break;
                case NET_ACCESS_DENIED:
                    s = MessageFormat.format(getDescription(), username, "Net.exe", Lang.get(LINK_REQUIREMENTS_KEY));
                    break;
                default:
                    s = getDescription();
                    break;
            }

            return s;
        }

        /**
         * PARTED_NOT_INSTALLED, for example, becomes Lang.get of the utility key with arguments
         * Lang.get("parted") and the localized requirements link; without parameters it is a plain
         * key lookup.
         */
        private String getDescription() {
            if (ArrayUtils.isEmpty(parameters)) {
                return Lang.get(descriptionKey);
            } else {
                String[] localizedText =
                        Arrays.stream(parameters)
                                .map(parameter -> Lang.get(parameter))
                                .toArray(String[]::new);
                return Lang.get(descriptionKey, localizedText);
            }
        }
    }
}
