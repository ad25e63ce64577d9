/*
 * Holds one SNMP connection's settings: target, transport, timing, version, local engine id,
 * system descriptors and per-version credentials; Lombok adds accessors with chaining setters, and
 * isValid checks the fields the chosen version needs.
 */
package com.company.product.services.util.expert.snmp.core.dto;

import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.PRIVACY_PROTOCOL;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.SECURITY_LEVEL;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.TRANSPORT;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.VERSION;

import java.net.InetAddress;

import lombok.Data;
import lombok.experimental.Accessors;

import static com.company.product.utils.StringUtils.isEmpty;

@Data
@Accessors(chain = true)
public class SnmpConfiguration {
  private String host;
  private InetAddress resolvedHost;
  private int port;
  private TRANSPORT transport;

  private int requestTimeoutWithRetries;
  private int retries;

  private VERSION version;
  private byte[] localEngineId;

  // system parameters
  private String sysName;
  private String sysContact;
  private String sysLocation;
  private String sysDescription;
  private String localHostname;

  // SNMP v2 parameters
  private String communityString;

  // SNMP v3 parameters
  private String username;
  private String password;
  private String encryptionPassword;
  private SECURITY_LEVEL securityLevel;
  private AUTHENTICATION_PROTOCOL authenticationProtocol;
  private PRIVACY_PROTOCOL privacyProtocol;

  /**
   * True only with a non-empty host, a port from 1 to 65534 (65535 itself is rejected), an engine
   * id and a transport, plus a community string for V2C or a security level for V3; any other
   * version fails.
   */
  public boolean isValid() {
    return !isEmpty(host) && port > 0 && port < 65535 && localEngineId != null && transport != null &&
        (version == VERSION.V2C && !isEmpty(communityString) || version == VERSION.V3 && securityLevel != null);
  }

  /**
   * A username counts only for V3, so a V2C configuration with a username still returns false.
   */
  public boolean hasUserInfo() {
    return version == VERSION.V3 && !isEmpty(username);
  }
}
