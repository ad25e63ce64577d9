/*
 * Constants for scan server registration: display names for recognised antivirus products, the
 * default scan server id and name, a registration timeout, agent and transporter install folders,
 * and the REASON enum of localized failure messages. Texts come from Lang.get when the class and
 * the enum are initialized, not on each use. Many REASON messages embed LINK_REQUIREMENTS, so
 * resolving any REASON also reads that field from the outer class.
 */
package com.company.product.services.scanserver;

import com.company.product.services.i18n.Lang;

public final class ScanServerServiceConstants {
  public static final String AV_WINDOWS_DEFENDER = "Windows Defender";
  public static final String AV_KIS = "Kaspersky Internet Security";
  public static final String AV_KES = "Kaspersky Endpoint Security";
  public static final String AV_SOPHOS_ENDPOINT = "Sophos Endpoint";
  public static final String AV_ESET = "ESET Antivirus";
  public static final String AV_CLAM_AV = "Clam AV";
  public static final String AV_SOPHOS_PROTECTION = "Sophos Protection";

  /**
   * Id 0 is paired with the name held in SCAN_SERVER_DEFAULT_NAME.
   */
  public static final Long SCAN_SERVER_DEFAULT = 0L;
  public static final String SCAN_SERVER_DEFAULT_NAME = "Default";

  /**
   * 20 * 60 * 1000 evaluates to 1,200,000, which is twenty minutes when counted in milliseconds;
   * it is small enough to fit in an int.
   */
  public static final int REGISTER_SCAN_SERVER_TIMEOUT = 20 * 60 * 1000;

  public static final String AGENT_FOLDER = "/opt/acmebackup/agent";

  public static final String TRANSPORTER_FOLDER = "/opt/acmebackup/transporter";

  /**
   * Resolved once, when the class is initialized, and then reused by every REASON message that
   * takes it as an argument.
   */
  public static final String LINK_REQUIREMENTS = Lang.get("services.scanserver.link.requirements");

  private ScanServerServiceConstants() {
  }

  /**
   * Each constant holds a message fixed when the enum is initialized. Some constants share the
   * same key and arguments, such as ALREADY_EXISTS and VMAGENT_ALREADY_EXISTS, so callers can tell
   * them apart only by the constant, not by the text.
   */
  public enum REASON {
    UNSUPPORTED_OS(Lang.get("services.scanserver.error.os.not.supported", LINK_REQUIREMENTS)),
    ANTIVIRUS_NOT_RUN(Lang.get("services.scanserver.error.av.not.run", LINK_REQUIREMENTS)),
    CONNECTION_TIMEOUT(Lang.get("services.scanserver.error.connection.timeout", LINK_REQUIREMENTS)),
    DISPLAY_NAME_EXITS(Lang.get("services.scanserver.error.display.name.exits")),
    HOST_EXITS(Lang.get("services.scanserver.error.host.exits")),
    GENERIC(Lang.get("services.rts.error.generic")),
    MASTER_PASSWORD_REQUIRED(Lang.get("services.scanserver.error.master.password.required")),
    INCORRECT_PLATFORM(Lang.get("services.scanserver.error.incorrect.platform")),
    PASSWORD_EXPIRED(Lang.get("services.scanserver.error.password.expired", LINK_REQUIREMENTS)),
    ALREADY_EXISTS(Lang.get("services.scanserver.error.agent.exists")),
    VMAGENT_ALREADY_EXISTS(Lang.get("services.scanserver.error.agent.exists")),
    /**
     * Takes the agent folder path as its argument instead of the requirements link.
     */
    AGENT_EXISTS_BHSVC_ID_NOT_EXISTS(
        Lang.get("services.scanserver.error.agent.exists.bhsvc.id.not.exists", AGENT_FOLDER)),
    USER_NOT_SUDO(Lang.get("services.rts.error.user.not.sudo")),
    SSH_DISABLED(Lang.get("services.scanserver.error.ssh.disabled", LINK_REQUIREMENTS)),
    ISCSI_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "iscsi", LINK_REQUIREMENTS)),
    FIREWALLD_ENABLED(Lang.get("services.scanserver.error.firewall.running", "FirewallD", LINK_REQUIREMENTS)),
    SELINUX_ENABLED(Lang.get("services.scanserver.error.firewall.running", "SELinux", LINK_REQUIREMENTS)),
    TCP9445_BLOCKED(Lang.get("services.scanserver.error.port.closed", "TCP:9445", LINK_REQUIREMENTS)),
    PASSWORD_AUTHENTICATION_FAILED(Lang.get("services.scanserver.error.password.required", LINK_REQUIREMENTS)),
    FIREWALL_ENABLED(Lang.get("services.scanserver.error.firewall.running", "Window Firewall", LINK_REQUIREMENTS)),

    /**
     * The not-running variant and the detection-error variant of each service produce identical
     * text.
     */
    MSISCSI_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
    MSISCSI_DETECTION_ERROR(Lang.get("services.scanserver.error.service.not.run", "ISCSI Initiator", LINK_REQUIREMENTS)),
    MSADWS_NOT_RUN(Lang.get("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
    MSADWS_DETECTION_ERROR(Lang.get("services.scanserver.error.service.not.run", "AD Web Service", LINK_REQUIREMENTS)),
    /**
     * The inner Lang.get runs first, and its permissions link text becomes the argument of the
     * outer message.
     */
    PAM_REQUIRED(Lang.get("services.scanserver.error.insufficient.permissions", Lang.get("services.rts.link.permissions")));

    private final String description;

    REASON(final String description) {
      this.description = description;
    }

    /**
     * Returns the text computed at initialization; no lookup happens here.
     */
    public String getDescription() {
      return description;
    }
  }
}
