package com.company.product.services.authentication.core.ldap.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Where and as whom to bind to a domain controller.
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "password")
public class LdapConnectionInfo {

  /** How LDAP referrals (to other domain controllers) are treated. */
  public enum FOLLOW_REFERRALS_MODE {
    FOLLOW, IGNORE
  }

  /** ldap://host:389 or ldaps://host:636 */
  private final String ldapServerUrl;
  private final String domainName;
  private final String username;
  private final String password;
  private final FOLLOW_REFERRALS_MODE followReferralsMode;
}
